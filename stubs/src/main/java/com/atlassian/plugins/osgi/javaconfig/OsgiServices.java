// Stand-in for the Atlassian OSGi Java config: a plugin's Spring context takes host services and offers its own.
package com.atlassian.plugins.osgi.javaconfig;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

import standin.Host;
import standin.Plugin;

public final class OsgiServices {
    private OsgiServices() {
    }

    /**
     * The host's service of that type; a service the host gives each plugin its own of (its ActiveObjects) comes
     * from the calling plugin's modules.
     */
    public static <T> T importOsgiService(Class<T> serviceClass) {
        Plugin plugin = Plugin.current();
        java.util.List<T> own = plugin == null ? java.util.List.of() : plugin.modules(serviceClass);
        return own.isEmpty() ? Host.get().service(serviceClass) : own.get(0);
    }

    /** Offers a plugin's bean to the host and the other plugins under the given interfaces. */
    public static FactoryBean<ServiceRegistration> exportOsgiService(Object service, ExportOptions exportOptions) {
        ServiceRegistration<?> registration = Host.get().export(service, exportOptions.getInterfaces());
        return new FactoryBean<>() {
            public ServiceRegistration getObject() {
                return registration;
            }

            public Class<?> getObjectType() {
                return ServiceRegistration.class;
            }
        };
    }
}
