// Stand-in for SAL's trusted requests: sent over HTTP as the named user, with a token only this host issues and trusts.
package standin;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class TrustedRequests implements TrustedRequestFactory {
    private static final String HEADER = "X-Standin-Trusted-User";
    private static final String TOKEN = UUID.randomUUID().toString();

    public TrustedRequest createTrustedRequest(Request.MethodType methodType, String url) {
        Requests.HttpRequest request = new Requests().createRequest(methodType, url);
        return new TrustedRequest() {
            public TrustedRequest addTrustedTokenAuthentication(String hostname, String username) {
                // The host name is ignored; the token is new each time the host starts and only
                // this host's username() accepts it, not a signed trusted-apps request.
                request.addHeader(HEADER, TOKEN + ":" + username);
                return this;
            }

            public TrustedRequest addHeader(String name, String value) {
                request.addHeader(name, value);
                return this;
            }

            public TrustedRequest setConnectionTimeout(int milliseconds) {
                request.setConnectionTimeout(milliseconds);
                return this;
            }

            public TrustedRequest setSoTimeout(int milliseconds) {
                request.setSoTimeout(milliseconds);
                return this;
            }

            public <RET> RET executeAndReturn(ReturningResponseHandler<? super Response, RET> handler) throws ResponseException {
                return request.executeAndReturn(handler);
            }

            /** Sends the request and answers the body as text. */
            public String execute() throws ResponseException {
                return executeAndReturn(response -> {
                    try {
                        return new String(response.getResponseBodyAsStream().readAllBytes(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        throw new ResponseException(e.toString(), e);
                    }
                });
            }
        };
    }

    /** The name of the user a trusted request of this host is made for, or null when it carries no valid token. */
    static String username(HttpServletRequest request) {
        String value = request.getHeader(HEADER);
        return value != null && value.startsWith(TOKEN + ":") ? value.substring(TOKEN.length() + 1) : null;
    }
}
