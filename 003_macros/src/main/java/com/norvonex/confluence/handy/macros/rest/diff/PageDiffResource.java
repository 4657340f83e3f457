/*
 * Remembers, per user and page, the last page version the user viewed, and lists a page's
 * contributors for a given version. The two version endpoints need both an authenticated user key
 * from AuthenticatedUserUtil and read permission on the content, because PageDiffManager stores
 * versions keyed by content id and user key. The contributors endpoint needs only read permission
 * and hands its work to PageDiffService.
 */
package com.norvonex.confluence.handy.macros.rest.diff;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.norvonex.confluence.handy.macros.diff.PageDiffManager;
import com.norvonex.confluence.handy.macros.diff.PageDiffService;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.util.AuthenticatedUserUtil;

import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/diff")
public class PageDiffResource {

    private final PageDiffManager pageDiffManager;
    private final PageDiffService pageDiffService;
    private final HandyPermissionService handyPermissionService;

    @Inject
    public PageDiffResource(final PageDiffManager pageDiffManager,
                            final PageDiffService pageDiffService,
                            HandyPermissionService handyPermissionService) {
        this.pageDiffManager = pageDiffManager;
        this.pageDiffService = pageDiffService;
        this.handyPermissionService = handyPermissionService;
    }

    @PUT
    @Path("/")
    @ReadOnlyAccessAllowed
    @XsrfProtectionExcluded
    public Response setPageVersionAsBeenViewed(@FormParam("version") int version,
                                               @FormParam("contentId") long contentId) {
        Optional<String> authenticatedUserKey = AuthenticatedUserUtil.getAuthenticatedUserKey();
        // The || short-circuits, so an anonymous request gets 403 without the permission check
        // being called.
        if (authenticatedUserKey.isEmpty() || !handyPermissionService.hasCurrentUserContentReadPermission(contentId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Stores the viewed version under the content id and the current user's key, which is
        // where getLastViewedPageVersion reads it back.
        pageDiffManager.setVersion(contentId, authenticatedUserKey.get(), version);
        return Response.ok().build();
    }

    @GET
    @Path("/version")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLastViewedPageVersion(@QueryParam("contentId") final long contentId) {
        Optional<String> authenticatedUserKey = AuthenticatedUserUtil.getAuthenticatedUserKey();
        if (authenticatedUserKey.isEmpty() || !handyPermissionService.hasCurrentUserContentReadPermission(contentId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        int version = pageDiffManager.getVersion(contentId, authenticatedUserKey.get());
        // The bare int version is the whole JSON body.
        return Response.ok(version).build();
    }

    /**
     * Returns page's contributors and theirs contributions
     */
    @GET
    @Path("/contributors")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPageContributors(@QueryParam("version") int version, @QueryParam("contentId") long contentId) {
        // Unlike the version endpoints, this one needs no user key, so access rests only on read
        // permission.
        if (!handyPermissionService.hasCurrentUserContentReadPermission(contentId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        return Response.ok(pageDiffService.getPageContributors(contentId, version)).build();
    }

}
