// Stand-in for Confluence: one field an extractor adds to an index document.
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
    public enum Store {
        YES, NO
    }

    /** NO: kept but not searchable; ANALYZED and NOT_ANALYZED are both searched by words here. */
    public enum Index {
        NO, ANALYZED, NOT_ANALYZED
    }

    private final String name;
    private final String value;
    private final Store store;
    private final Index index;

    public FieldDescriptor(String name, String value, Store store, Index index) {
        this.name = name;
        this.value = value;
        this.store = store;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Store getStore() {
        return store;
    }

    public Index getIndex() {
        return index;
    }
}
