// Stand-in for the Atlassian Spring container: the host's components by name.
package com.atlassian.spring.container;

public class ContainerManager {
    /** The host component of that bean name, or null when there is none. */
    public static Object getComponent(String key) {
        standin.Host host = standin.Host.get();
        return host == null ? null : host.component(key);
    }
}
