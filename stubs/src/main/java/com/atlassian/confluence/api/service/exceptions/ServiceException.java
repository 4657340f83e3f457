// Stand-in for the Confluence Java API: a failed service call.
package com.atlassian.confluence.api.service.exceptions;

public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }
}
