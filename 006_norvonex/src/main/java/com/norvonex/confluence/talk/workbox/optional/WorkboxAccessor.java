/*
 * Builds one Workbox lazily, on first request. It loads WorkboxServiceFactory by reflection only
 * when the ClientService class is visible to this class's loader, then lets Spring construct and
 * autowire the factory. When that class is missing or creation fails, getWorkbox returns null and
 * the attempt repeats on the next call.
 */
package com.norvonex.confluence.talk.workbox.optional;

import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class WorkboxAccessor {

    private static final Logger log = LoggerFactory.getLogger(WorkboxAccessor.class);

    private ApplicationContext applicationContext;
    private Workbox workbox;

    public WorkboxAccessor(ApplicationContext applicationContext) {
        this.applicationContext = Preconditions.checkNotNull(applicationContext, "applicationContext");
    }

    /**
     * Synchronized so that concurrent first callers cannot both build a factory. A null result is
     * not stored, so each call retries until creation succeeds.
     */
    public synchronized Workbox getWorkbox() {
        if (workbox == null) {
            initWorkbox();    
        }
        return workbox;
    }
    
    private void initWorkbox() {
        try {
            Class<?> workboxServiceFactoryClass = getWorkboxServiceFactoryClass();
            if (workboxServiceFactoryClass != null) {
                AutowireCapableBeanFactory beanFactory = applicationContext.getAutowireCapableBeanFactory();
                // AUTOWIRE_CONSTRUCTOR with the dependency check off lets Spring choose the
                // constructor and resolve its arguments from the context.
                Object bean = beanFactory.createBean(workboxServiceFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);

                workbox = ((WorkboxServiceFactory)bean).get();
            }
        } catch (Exception e) {
            log.debug("Could not create Foo", e);
        }
    }
    
    
    private Class<?> getWorkboxServiceFactoryClass() {
        try {
            // A probe only: if this load throws, null is returned and the factory class is never
            // loaded.
            getClass().getClassLoader().loadClass("com.atlassian.mywork.service.ClientService");
            return getClass().getClassLoader().loadClass("com.norvonex.confluence.talk.workbox.optional.WorkboxServiceFactory");
        } catch (Exception e) {
            log.warn("The necessary ClientService class is unavailable.");
            return null;
        }
    }
}
