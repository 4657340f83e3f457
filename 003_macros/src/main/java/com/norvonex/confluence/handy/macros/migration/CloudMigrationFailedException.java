package com.norvonex.confluence.handy.macros.migration;

/**
 * Ends a cloud migration that cannot go on.
 */
public class CloudMigrationFailedException extends RuntimeException {

    public CloudMigrationFailedException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public CloudMigrationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
