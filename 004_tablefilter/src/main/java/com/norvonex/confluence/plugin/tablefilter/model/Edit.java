/*
 * Text filter input for one column, with no extra state.
 */
package com.norvonex.confluence.plugin.tablefilter.model;

public class Edit extends ColumnFilterInput {

    public Edit(String name, String label) {
        super(name, label);
    }
}
