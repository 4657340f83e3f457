/*
 * Reads single query or form parameters from the request bound to the current thread, with
 * shortcuts for the filter, commentId and page names.
 */
package com.norvonex.confluence.talk.util;

import com.atlassian.core.filters.ServletContextThreadLocal;

import java.util.Optional;

public class RequestUtil {
    private static final String FILTER_PARAM = "filter";
    private static final String COMMENT_ID_PARAM = "commentId";
    private static final String PAGE_PARAM = "page";

    public static Optional<String> getParam(String name) {
        final Object param = ServletContextThreadLocal.getRequest().getParameterMap().get(name);
        // The servlet parameter map holds String[] values, so only the first value is returned.
        // For filter=a&filter=b the result is "a", and a missing name gives an empty Optional.
        return param != null ? Optional.ofNullable(((String[]) param)[0]) : Optional.empty();
    }

    public static Optional<String> getFilterParam() {
        return getParam(FILTER_PARAM);
    }

    public static Optional<String> getCommentIdParam() {
        return getParam(COMMENT_ID_PARAM);
    }

    public static Optional<String> getPageParam() {
        return getParam(PAGE_PARAM);
    }
}
