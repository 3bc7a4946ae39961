/*
 * Plain stand-in for the host platform's entry grid control, written from this module's calls: it
 * keeps the background colour given to each row.
 */
package kd.bos.form.control;

import java.util.Map;
import java.util.TreeMap;

public class EntryGrid {
    private final Map<Integer, String> rowBackcolors = new TreeMap<>();

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    /** Row index → background colour, for the host's part to read. */
    public Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }
}
