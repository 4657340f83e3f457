// Stand-in for the SAL API: an HTTP request to another application.
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
    }
}
