// Stand-in for the Atlassian OSGi Java config: a plugin's Spring context takes host services and offers its own.
package com.atlassian.plugins.osgi.javaconfig;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

import standin.Host;

public final class OsgiServices {
    private OsgiServices() {
    }

    /** The host's service of that type. */
    public static <T> T importOsgiService(Class<T> serviceClass) {
        return Host.get().service(serviceClass);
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
