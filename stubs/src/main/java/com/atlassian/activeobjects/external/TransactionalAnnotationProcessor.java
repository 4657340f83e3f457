// Stand-in for the ActiveObjects plugin API: runs the calls of @Transactional beans inside an AO transaction.
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.tx.Transactional;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ClassUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Wraps each bean that has {@link Transactional} on its class, on one of its interfaces or on a method of
 * one of its interfaces in a JDK proxy over all its interfaces. A call of a transactional method runs in
 * {@link ActiveObjects#executeInTransaction}; exceptions come out unchanged.
 */
public class TransactionalAnnotationProcessor implements BeanPostProcessor {
    private final ActiveObjects ao;

    public TransactionalAnnotationProcessor(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        Class<?> type = bean.getClass();
        Class<?>[] interfaces = ClassUtils.getAllInterfacesForClass(type);
        boolean wanted = type.isAnnotationPresent(Transactional.class)
                || Arrays.stream(interfaces).anyMatch(TransactionalAnnotationProcessor::isTransactional);
        if (!wanted || interfaces.length == 0) {
            return bean;
        }
        boolean all = type.isAnnotationPresent(Transactional.class);
        return Proxy.newProxyInstance(type.getClassLoader(), interfaces, (proxy, method, args) ->
                all || method.isAnnotationPresent(Transactional.class)
                        || method.getDeclaringClass().isAnnotationPresent(Transactional.class)
                        ? inTransaction(bean, method, args) : call(bean, method, args));
    }

    private static boolean isTransactional(Class<?> type) {
        return type.isAnnotationPresent(Transactional.class) || Arrays.stream(type.getMethods()).anyMatch(m ->
                m.isAnnotationPresent(Transactional.class) || m.getDeclaringClass().isAnnotationPresent(Transactional.class));
    }

    private Object inTransaction(Object bean, Method method, Object[] args) throws Throwable {
        try {
            return ao.executeInTransaction(() -> {
                try {
                    return call(bean, method, args);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new Checked(t);
                }
            });
        } catch (Checked c) {
            throw c.getCause();
        }
    }

    private static Object call(Object bean, Method method, Object[] args) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Carries a checked exception out of the transaction callback. */
    private static final class Checked extends RuntimeException {
        Checked(Throwable cause) {
            super(cause);
        }
    }
}
