/*
 * Base filter input holding a label, default value, column width and inverse flag shared by its
 * subclasses.
 */
package com.norvonex.confluence.plugin.tablefilter.model;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FilterInput {

    protected String defaultValue;
    protected String columnWidth = "150";
    protected String label;
    protected Boolean inverse = false;

    public FilterInput(String label) {
        this.label = label;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Ignores the list here; ComboBox overrides it to append the values.
     */
    public void setDefaultValueAsList(List<String> defaultValues) {
    }

    public String getDefaultValue() {
        // Returns an empty string instead of null when no default was set.
        return StringUtils.defaultString(defaultValue);
    }

    public String getColumnWidth() {
        return columnWidth;
    }

    public String getLabel() {
        return label;
    }

    public Boolean getInverse() {
        return inverse;
    }

    public void setColumnWidth(String columnWidth) {
        this.columnWidth = columnWidth;
    }

    /**
     * No method here turns inverse back off.
     */
    public void setInverse() {
        this.inverse = true;
    }

}
