// Stand-in for Atlassian core: the request the current thread serves.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

public final class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private ServletContextThreadLocal() {
    }

    /** The request set for this thread, or else the one the host's web front serves on it. */
    public static HttpServletRequest getRequest() {
        HttpServletRequest request = REQUEST.get();
        // Confluence gives only the request set for the thread, with no fallback.
        return request != null ? request : com.opensymphony.webwork.ServletActionContext.getRequest();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
