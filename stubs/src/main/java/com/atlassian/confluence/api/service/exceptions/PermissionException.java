// Stand-in for the Confluence Java API: a failed service call.
package com.atlassian.confluence.api.service.exceptions;

public class PermissionException extends ServiceException {
    public PermissionException(String message) {
        super(message);
    }
}
