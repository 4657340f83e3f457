// Stand-in for SAL's request factory: HTTP requests from the host to other servers.
package standin;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class Requests implements RequestFactory<Requests.HttpRequest> {
    public HttpRequest createRequest(Request.MethodType methodType, String url) {
        return new HttpRequest(methodType, url);
    }

    public static final class HttpRequest implements Request<HttpRequest, Response> {
        private final Request.MethodType method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private int connectionTimeout = 10000;
        private int soTimeout = 10000;

        HttpRequest(Request.MethodType method, String url) {
            this.method = method;
            this.url = url;
        }

        public HttpRequest addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public HttpRequest setConnectionTimeout(int milliseconds) {
            connectionTimeout = milliseconds;
            return this;
        }

        public HttpRequest setSoTimeout(int milliseconds) {
            soTimeout = milliseconds;
            return this;
        }

        public <RET> RET executeAndReturn(ReturningResponseHandler<? super Response, RET> handler) throws ResponseException {
            byte[] body;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method.name());
                connection.setConnectTimeout(connectionTimeout);
                connection.setReadTimeout(soTimeout);
                headers.forEach(connection::setRequestProperty);
                int status = connection.getResponseCode();
                if (status >= 400) {
                    throw new ResponseException("Unexpected response received. Status code: " + status);
                }
                try (InputStream in = connection.getInputStream()) {
                    body = in.readAllBytes();
                }
            } catch (IOException e) {
                throw new ResponseException(e.toString(), e);
            }
            // The handler can read only the body here, whereas a SAL Response also gives the
            // status code, the status text and the headers.
            return handler.handle(() -> new ByteArrayInputStream(body));
        }
    }
}
