// Stand-in for the SAL API: makes trusted requests.
package com.atlassian.sal.api.net;

public interface TrustedRequestFactory {
    TrustedRequest createTrustedRequest(Request.MethodType methodType, String url);
}
