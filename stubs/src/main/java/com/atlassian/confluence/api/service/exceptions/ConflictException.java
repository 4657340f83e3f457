// Stand-in for the Confluence Java API: a failed service call.
package com.atlassian.confluence.api.service.exceptions;

public class ConflictException extends ServiceException {
    public ConflictException(String message) {
        super(message);
    }
}
