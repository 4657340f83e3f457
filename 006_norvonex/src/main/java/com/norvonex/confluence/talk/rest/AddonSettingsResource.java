/*
 * REST endpoints under addon/settings that switch Google Analytics on or off through
 * TalkSettingsService. Both return 200 with an empty body on success.
 */
package com.norvonex.confluence.talk.rest;

import com.norvonex.confluence.talk.ao.service.TalkSettingsService;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("addon")
public class AddonSettingsResource {
    private static final Logger log = LoggerFactory.getLogger(AddonSettingsResource.class);

    private TalkSettingsService talkSettingsService;

    @Inject
    public AddonSettingsResource(TalkSettingsService talkSettingsService) {
        this.talkSettingsService = talkSettingsService;
    }

    @POST
    @Path("settings/ga-enable")
    @Produces(MediaType.APPLICATION_JSON)
    public Response enableGoogleAnalytics() {
        // No permission check happens in this class, so any refusal has to come from the service
        // itself.
        try {
            talkSettingsService.enableGoogleAnalytics();
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Failed to enable Google Analytics", e);
            // Any exception from the service is logged and answered with 403. A caller therefore
            // sees the same status for a refusal as for any other failure.
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    @POST
    @Path("settings/ga-disable")
    @Produces(MediaType.APPLICATION_JSON)
    public Response disableGoogleAnalytics() {
        try {
            talkSettingsService.disableGoogleAnalytics();
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Failed to disable Google Analytics", e);
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }
}
