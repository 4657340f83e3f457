package com.norvonex.confluence.plugin.tablefilter.model;

import java.util.ArrayList;
import java.util.List;

public class Table {

    private String id;

    private List<Row> rows;

    private Row headerRow;

    public Table() {
        rows = new ArrayList<Row>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * Header rows are held apart from the body rows, and a later header replaces an earlier one.
     */
    public void addRow(Row row) {
        if (row.isHeaderRow()) {
            headerRow = row;
        } else {
            rows.add(row);
        }
    }

    /**
     * Counts columns from the first body row, not the header; an empty table reports 1.
     */
    public int getColsNumber() {
        if (rows.isEmpty()) {
            return 1;
        }
        return rows.get(0).size();
    }

    public int getRowsNumber() {
        if (rows.isEmpty()) {
                   return 1;
        }
        return rows.size();
    }

    /**
     * Case-insensitive, and the first matching header cell wins. Returns -1 when there is no
     * header or no match. name must be non-null.
     */
    public int getColumnNumber(String name) {
        if (headerRow == null) {
            return -1;
        }
        int number = -1;
        for (int i = 0; i < headerRow.size(); i++) {
            if (name.equalsIgnoreCase(headerRow.getValue(i))) {
                number = i;
                break;
            }
        }
        return number;
    }

    public Row getHeaderRow() {
        return headerRow;
    }
}
