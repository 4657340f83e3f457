/*
 * Text filter for a from/to range: the inherited default is the lower bound and defaultToValue the
 * upper, both read back as empty strings when unset.
 */
package com.norvonex.confluence.plugin.tablefilter.model;

import org.apache.commons.lang.StringUtils;

public class RangeFilterInput extends Edit {

    protected String defaultToValue;

    public RangeFilterInput(String name, String label) {
        super(name, label);
        this.columnWidth = "90";
    }

    public void setDefaultToValue(String defaultToValue) {
        this.defaultToValue = defaultToValue;
    }

    public String getDefaultToValue() {
        return StringUtils.defaultString(defaultToValue);
    }

    public String getDefaultFromValue() {
        return getDefaultValue();
    }
}
