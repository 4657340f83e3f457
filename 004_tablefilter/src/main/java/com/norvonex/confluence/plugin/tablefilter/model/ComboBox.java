/*
 * Drop-down filter input whose choices live in one mutable list. addAllOptions replaces the list,
 * while both default-value setters append to it instead of storing a default, so defaults must be
 * set after addAllOptions or they are cleared.
 */
package com.norvonex.confluence.plugin.tablefilter.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ComboBox extends ColumnFilterInput {

    private List<String> options = new ArrayList<>();

    public ComboBox(String name, String label) {
        super(name, label);
    }

    public void addAllOptions(Set<String> options) {
        this.options.clear();
        this.options.addAll(options);
    }

    public List<String> getOptions() {
        return options;
    }

    public void sortOptions() {
        Collections.sort(options);
    }

    @Override
    public void setDefaultValue(String defaultValue) {
        options.add(defaultValue);
    }

    @Override
    public void setDefaultValueAsList(List<String> defaultValues) {
        options.addAll(defaultValues);
    }
}
