// Stand-in for the Confluence Java API: the kind of an operation.
package com.atlassian.confluence.api.model.permissions;

public final class OperationKey {
    public static final OperationKey READ = new OperationKey("read");
    public static final OperationKey UPDATE = new OperationKey("update");

    private final String key;

    private OperationKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
