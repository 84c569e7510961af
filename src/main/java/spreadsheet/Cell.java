package spreadsheet;

/**
 * One cell of a bundled table, as text.
 */
public class Cell {

    private final String text;

    Cell(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
