/*
 * Defines the integer codes for the two kinds of coauthor, a group (0) or a single user (1).
 */
package com.norvonex.confluence.quiz.entity.settings;

import com.sun.jersey.spi.resource.Singleton;

@Singleton
public class CoauthorType {
    public static final int GROUP = 0;
    public static final int USER = 1;

}
