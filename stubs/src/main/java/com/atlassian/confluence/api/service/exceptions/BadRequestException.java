// Stand-in for the Confluence Java API: a failed service call.
package com.atlassian.confluence.api.service.exceptions;

public class BadRequestException extends ServiceException {
    public BadRequestException(String message) {
        super(message);
    }
}
