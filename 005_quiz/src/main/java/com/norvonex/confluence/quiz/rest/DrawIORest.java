/*
 * Serves a diagram to a caller holding an encrypted "apd" value. The value is decrypted into
 * attachment parameters and checked against a cached entry for the user. The entry is then removed
 * and the diagram is fetched from the local diagram REST endpoint as the question's author. The
 * fetched body is returned unchanged as the response.
 */
package com.norvonex.confluence.quiz.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.cache.AttachmentsCacheManager;
import com.norvonex.confluence.quiz.entity.AttachmentParams;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Anonymous callers are allowed at class level, so the only gate in checkQuizzes is the match
 * between the decrypted user id and the cached value.
 */
@Path("drawio")
@AnonymousAllowed
public class DrawIORest {

    private AttachmentsCacheManager cacheManager;
    protected UserEntityService userEntityService;
    private UserAccessor userAccessor;
    private SettingsManager settingsManager;
    private TrustedRequestFactory trustedRequestFactory;

    public DrawIORest(AttachmentsCacheManager cacheManager,
                      UserEntityService userEntityService,
                      UserAccessor userAccessor,
                      SettingsManager settingsManager,
                      TrustedRequestFactory trustedRequestFactory) {
        this.cacheManager = cacheManager;
        this.userEntityService = userEntityService;
        this.userAccessor = userAccessor;
        this.settingsManager = settingsManager;
        this.trustedRequestFactory = trustedRequestFactory;
    }

    @GET
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkQuizzes(@QueryParam("apd") String apd) throws Exception {
        AttachmentParams params = QuizEncrypter.decryptAttachmentParams(apd);
        // The cached value must equal the user id carried in the decrypted parameters. Any
        // non-zero difference ends the request with 403 before any outbound call.
        if (params.getUserId() - cacheManager.get(params) != 0)
            return Response.status(Response.Status.FORBIDDEN).build();

        // The cache entry is removed only after a match, and before the diagram is fetched.
        cacheManager.remove(params);

        String url = "/rest/drawio/1.0/diagram/crud/" + params.getUrlParam();
        // The author id from the parameters is mapped to a user key and then to a Confluence user,
        // whose name authenticates the outbound request.
        String authorKey = userEntityService.getUser(params.getAuthorId()).getKey();
        ConfluenceUser author = userAccessor.getUserByKey(new UserKey(authorKey));
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        // Development host is reached through the local instance
        if (baseUrl.startsWith("http://dev-host.example:"))
            baseUrl = "http://localhost:8090";
        TrustedRequest trustedRequest = trustedRequestFactory.createTrustedRequest(Request.MethodType.GET, baseUrl + url);
        // Trusted token authentication makes the request run as the author rather than as the
        // caller. The host given is the host part of the same base URL the request is sent to.
        trustedRequest.addTrustedTokenAuthentication(new URI(baseUrl).getHost(), author.getName());
        String response = trustedRequest.execute();

        return Response.ok(response).build();
    }
}
