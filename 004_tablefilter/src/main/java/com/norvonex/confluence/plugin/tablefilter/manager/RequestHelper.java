/*
 * Issues HTTP GET requests through the SAL request factory, optionally with Basic authentication,
 * and hands back the response body as a stream.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHelper {

  private static final Logger log = LoggerFactory.getLogger(RequestHelper.class);

  private RequestFactory<?> requestFactory;

  public RequestHelper(RequestFactory<?> requestFactory) {
    this.requestFactory = requestFactory;
  }

  public InputStream makeRequest(String url, String login, String password) throws ResponseException {
    // Credentials are sent only when both login and password are non-null; otherwise the request
    // goes out with no Authorization header. Example: login a and password b give "a:b", which is
    // encoded as "Basic YTpi".
    if (login != null && password != null) {
      String auth = login + ":" + password;
      String authHeader = "Basic " + Base64.encodeBase64String(auth.getBytes(StandardCharsets.ISO_8859_1));

      return makeRequest(url, authHeader);
    } else {
      return makeRequest(url, (String) null);
    }
  }

  public InputStream makeRequest(String url, String authHeader) throws ResponseException {
    Request<?, ?> request = requestFactory.createRequest(Request.MethodType.GET, url);
    if (authHeader != null) {
      request.addHeader("Authorization", authHeader);
    }
    // Connecting and waiting for data are each limited to 120 * 1000 ms, that is, two minutes.
    request.setConnectionTimeout(120 * 1000);
    request.setSoTimeout(120 * 1000);

    return request.executeAndReturn(new RequestResponseHandler());
  }

  /**
   * Returns the raw body stream without reading or closing it.
   */
  public class RequestResponseHandler implements ReturningResponseHandler<Response, InputStream> {
    @Override
    public InputStream handle(Response response) throws ResponseException {
      return response.getResponseBodyAsStream();
    }
  }

}
