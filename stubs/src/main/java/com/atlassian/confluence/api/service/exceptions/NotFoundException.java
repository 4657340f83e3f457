// Stand-in for the Confluence Java API: a failed service call.
package com.atlassian.confluence.api.service.exceptions;

public class NotFoundException extends ServiceException {
    public NotFoundException(String message) {
        super(message);
    }
}
