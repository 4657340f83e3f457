/*
 * Serves a JSON GET endpoint that returns the last status timestamp of one status macro, formatted
 * with a format chosen by the caller. The read-permission check on the given content always runs
 * first, and only when it passes is the macro service asked for the timestamp. A refusal returns a
 * bare 403 with no body. Otherwise the string is wrapped in a StatusTimestampEntity.
 */
package com.norvonex.confluence.handy.macros.rest.statustimestamp;

import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.norvonex.confluence.handy.macros.macro.statustimestamp.StatusTimestampMacroService;
import com.norvonex.confluence.handy.macros.rest.statustimestamp.entity.StatusTimestampEntity;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@AnonymousSiteAccess
@Path("/status-timestamp")
public class StatusTimestampResource {
    private final StatusTimestampMacroService statusTimestampMacroService;
    private final HandyPermissionService handyPermissionService;

    @Inject
    public StatusTimestampResource(StatusTimestampMacroService statusTimestampMacroService,
                                   HandyPermissionService handyPermissionService) {
        this.statusTimestampMacroService = statusTimestampMacroService;
        this.handyPermissionService = handyPermissionService;
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatusTimestamp(@QueryParam("statusMacroId") int statusMacroId,
                                                 @QueryParam("format") String format,
                                                 @QueryParam("contentId") Long contentId) {
        if (!handyPermissionService.hasCurrentUserContentReadPermission(contentId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The format string is handed through unchanged, and the service decides how it is
        // applied.
        String lastStatusTimestamp = statusTimestampMacroService.getLastStatusTimestamp(statusMacroId, format);
        return Response.ok(new StatusTimestampEntity(lastStatusTimestamp)).build();
    }
}
