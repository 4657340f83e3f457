// Stand-in for the Atlassian user API: a failed lookup in the user directory.
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
