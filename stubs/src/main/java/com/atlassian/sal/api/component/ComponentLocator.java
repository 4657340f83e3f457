// Stand-in for the SAL API: finds a host component by type.
package com.atlassian.sal.api.component;

import standin.Host;

public final class ComponentLocator {
    private ComponentLocator() {
    }

    public static <T> T getComponent(Class<T> type) {
        return Host.get().service(type);
    }
}
