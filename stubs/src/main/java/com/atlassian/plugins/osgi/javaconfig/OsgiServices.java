// Stand-in for the Atlassian OSGi Java config: a plugin's Spring context takes host services and offers its own.
package com.atlassian.plugins.osgi.javaconfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

import standin.Host;
import standin.Plugin;

public final class OsgiServices {
    private OsgiServices() {
    }

    /**
     * A proxy of the service of that type, as OSGi hands it: it offers that interface only and finds the
     * service at each call (one the host gives each plugin its own of, such as its ActiveObjects, from the
     * importing plugin's modules; else the host's), so it exists before the service does.
     */
    public static <T> T importOsgiService(Class<T> serviceClass) {
        Plugin plugin = Plugin.current();
        if (!serviceClass.isInterface()) {
            return Host.get().service(serviceClass);
        }
        return serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[] {serviceClass},
                (proxy, method, args) -> {
                    java.util.List<T> own = plugin == null ? java.util.List.of() : plugin.modules(serviceClass);
                    Object service = own.isEmpty() ? Host.get().service(serviceClass) : own.get(0);
                    if (method.getName().equals("equals") && args != null && args.length == 1) {
                        return proxy == args[0] || service.equals(args[0]);
                    }
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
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
