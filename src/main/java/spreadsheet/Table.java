package spreadsheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of tab-separated cells. A column that a row lacks reads as an empty cell.
 */
public class Table {

    private final List<String[]> rows = new ArrayList<String[]>();

    void addRow(String line) {
        rows.add(line.split("\t"));
    }

    public int getRowCount() {
        return rows.size();
    }

    public Cell getCell(int column, int row) {
        String[] cells = rows.get(row);
        return new Cell(column < cells.length ? cells[column] : "");
    }
}
