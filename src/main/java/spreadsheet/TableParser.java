package spreadsheet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bundled tables: UTF-8 text, a row a line, cells separated by tabs. Empty lines are
 * skipped. A plain text file holds one table.
 */
public class TableParser {

    private final List<Table> tables = new ArrayList<Table>();

    public static TableParser parse(InputStream input) throws IOException {
        TableParser parsed = new TableParser();
        Table table = new Table();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (!line.isEmpty()) table.addRow(line);
        }
        parsed.tables.add(table);
        return parsed;
    }

    public Table getTable(int index) {
        return tables.get(index);
    }
}
