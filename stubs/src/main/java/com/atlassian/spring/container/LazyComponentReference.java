// Stand-in for the Atlassian Spring container: a host component looked up by name when first used.
package com.atlassian.spring.container;

public class LazyComponentReference<T> {
    private final String key;
    private T component;

    public LazyComponentReference(String key) {
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    public synchronized T get() {
        if (component == null) {
            component = (T) ContainerManager.getComponent(key);
        }
        return component;
    }
}
