// Stand-in for Confluence: a key and value for an HTML select option.
package com.atlassian.confluence.util;

public class HTMLPairType {
    private final String key;
    private final String value;

    public HTMLPairType(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
