package com.norvonex.confluence.plugin.tablefilter.model;

import java.util.ArrayList;
import java.util.List;

public class Row {

    private boolean headerRow;

    private List<String> values;

    private List<Integer> rowspans;

    public Row() {
        values = new ArrayList<String>();
        rowspans = new ArrayList<Integer>();
        headerRow = false;
    }

    /**
     * Keeps values and rowspans index-aligned, so getRowspan(i) always describes getValue(i).
     */
    public void addValue(String value, int rowspan) {
        values.add(value);
        rowspans.add(rowspan);
    }

    public int size() {
       return values.size();
    }

    /**
     * Returns the live list, so changes made by callers alter this row.
     */
    public List<String> getValues() {
        return values;
    }

    public String getValue(int i) {
        return values.get(i);
    }

    public int getRowspan(int i) {
        return rowspans.get(i);
    }

    public boolean isHeaderRow() {
        return headerRow;
    }

    public void setHeaderRow(boolean headerRow) {
        this.headerRow = headerRow;
    }

    @Override
    public String toString() {
        // Values "a","b" render as "| a | b |"; an empty row renders as "|".
        String res = "|";
        for (String s: values) {
            res += " " + s + " |";
        }
        return res;
    }
}
