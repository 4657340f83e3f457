// Stand-in for the SAL API: an HTTP request to another application.
package com.atlassian.sal.api.net;

public interface Request<T extends Request<?, ?>, RESP extends Response> {
    enum MethodType {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
    }

    T addHeader(String name, String value);

    T setConnectionTimeout(int milliseconds);

    T setSoTimeout(int milliseconds);

    /** Sends the request; an answer of status 400 or above is a ResponseException. */
    <RET> RET executeAndReturn(ReturningResponseHandler<? super RESP, RET> handler) throws ResponseException;
}
