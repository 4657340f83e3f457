// Stand-in for the Atlassian OSGi Java config: under which interface a plugin's service is offered.
package com.atlassian.plugins.osgi.javaconfig;

public final class ExportOptions {
    private final Class<?>[] interfaces;

    private ExportOptions(Class<?>[] interfaces) {
        this.interfaces = interfaces;
    }

    public static ExportOptions as(Class<?>... interfaces) {
        return new ExportOptions(interfaces);
    }

    public Class<?>[] getInterfaces() {
        return interfaces;
    }
}
