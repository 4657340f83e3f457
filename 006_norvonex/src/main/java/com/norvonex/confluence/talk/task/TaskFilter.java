/*
 * Lists the two task filter states, each paired with the string a request uses for it, with OPEN
 * as the default.
 */
package com.norvonex.confluence.talk.task;

public enum TaskFilter {
    OPEN("open"),
    RESOLVED("resolved");

    private String value;

    TaskFilter(final String type) {
        this.value = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only the exact string "resolved" gives RESOLVED; null, other casing or any unknown text
     * falls back to OPEN.
     */
    public static TaskFilter convert(final String filter){
        return RESOLVED.getValue().equals(filter) ? RESOLVED : OPEN;
    }

    public static TaskFilter getDefault(){
        return OPEN;
    }
}
