/*
 * Adds a column name to the labelled filter input, for inputs tied to one table column.
 */
package com.norvonex.confluence.plugin.tablefilter.model;

public abstract class ColumnFilterInput extends FilterInput {

    protected String name;

    public ColumnFilterInput(String name, String label) {
        super(label);
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
