/*
 * REST endpoint under space/settings that lets a space admin switch revisions on or off for one
 * space. It checks the current request user's admin rights before calling TalkSettingsService. It
 * answers 403 when the user is not an admin and 200 with an empty body on success.
 */
package com.norvonex.confluence.talk.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.norvonex.confluence.talk.ao.service.TalkSettingsService;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;

import javax.inject.Inject;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("space/settings")
public class SpaceSettings {

    private TalkSettingsService talkSettingsService;
    private TalkPermissionManager permissionManager;

    @Inject
    public SpaceSettings(TalkSettingsService talkSettingsService, TalkPermissionManager permissionManager) {
        this.talkSettingsService = talkSettingsService;
        this.permissionManager = permissionManager;
    }

    @POST
    @Path("revisions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setRevisionsEnabled(@FormParam("spaceKey") String spaceKey,
                                        @FormParam("value") Boolean value) {
        // AuthenticatedUserThreadLocal gives the user bound to the current request, and that value
        // is passed to isSpaceAdmin as is.
        if (!permissionManager.isSpaceAdmin(spaceKey, AuthenticatedUserThreadLocal.get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // value is a boxed Boolean from the form and is passed on unchanged, so an absent
        // parameter arrives at the service as null.
        talkSettingsService.setRevisionsEnabled(spaceKey, value);
        return Response.ok().build();
    }
}
