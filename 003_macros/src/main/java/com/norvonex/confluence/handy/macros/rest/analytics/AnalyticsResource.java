/*
 * Serves the plugin's analytics REST endpoints, and each one hands its work to TrackingService.
 * They read the tracking consent, switch tracking on or off, return the common dimensions sent
 * with analytics events, and record the reminders last send date. The write endpoints read the
 * current user from AuthenticatedUserThreadLocal and check HandyPermissionService before touching
 * tracking state, answering 403 if the check fails. The two GET endpoints carry
 * @AnonymousSiteAccess and do no permission check of their own.
 */
package com.norvonex.confluence.handy.macros.rest.analytics;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.norvonex.confluence.handy.macros.rest.analytics.entity.RemindersNumberLastSendDateEntity;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.tracking.TrackingService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/analytics")
public class AnalyticsResource {

    private final TrackingService trackingService;
    private final HandyPermissionService handyPermissionService;

    @Inject
    public AnalyticsResource(TrackingService trackingService,
                             HandyPermissionService handyPermissionService) {
        this.trackingService = trackingService;
        this.handyPermissionService = handyPermissionService;
    }

    @GET
    @Path("/")
    @AnonymousSiteAccess
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGAState() {
        // An empty consent Optional gives 204 No Content with no body, while a present value
        // becomes a 200 whose JSON body is that value.
        return trackingService.getTrackingConsent().map(Response::ok).orElseGet(Response::noContent).build();
    }

    @PUT
    @Path("/")
    public Response allowTracking() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Only Confluence administrators may change consent, and the check comes before
        // allowTracking, so a refused request leaves tracking state untouched.
        if (!handyPermissionService.isConfluenceAdmin(user)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        trackingService.allowTracking();
        return Response.ok().build();
    }

    @DELETE
    @Path("/")
    public Response disableTracking() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!handyPermissionService.isConfluenceAdmin(user)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        trackingService.disableTracking();
        return Response.ok().build();
    }

    @GET
    @AnonymousSiteAccess
    @Path("/dimensions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCommonDimensions() {
        // TrackingService builds the entity; see CommonDimensionsRestEntity for how its fields
        // default.
        return Response.ok(trackingService.getCommonDimensionsRestEntity()).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/reminder-send-date")
    public Response updateRemindersNumberLastSendDate(RemindersNumberLastSendDateEntity lastSendDateEntity) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Any user with the use-Confluence permission may record the send date, not just
        // administrators.
        if (!handyPermissionService.hasUseConfluencePermission(user)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The long from the JSON body is passed on unchanged, with no range check here.
        trackingService.updateRemindersLastSendDate(lastSendDateEntity.remindersNumberLastSendDate);
        return Response.ok().build();
    }
}
