// Stand-in for the SAL API: a request made on behalf of a user, trusted by the other application.
package com.atlassian.sal.api.net;

public interface TrustedRequest extends Request<TrustedRequest, Response> {
    TrustedRequest addTrustedTokenAuthentication(String hostname, String username);

    String execute() throws ResponseException;
}
