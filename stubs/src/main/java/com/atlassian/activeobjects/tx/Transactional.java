// Stand-in for the ActiveObjects plugin API: marks interfaces and methods whose calls run in one AO transaction.
package com.atlassian.activeobjects.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On an interface (or a method of one) of a Spring bean: {@code TransactionalAnnotationProcessor} wraps
 * the bean so that those calls run inside {@code ActiveObjects.executeInTransaction}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Transactional {
}
