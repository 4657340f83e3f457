/*
 * Exposes POST endpoints that switch features of the app on or off. Three toggles are kept per
 * owner and are allowed only when the permission service accepts the given owner; the page status
 * toggle takes no owner and is allowed only for a Confluence administrator. Every endpoint checks
 * permission before writing and answers 403 without changing anything when the check fails,
 * otherwise 200.
 */
package com.norvonex.confluence.handy.macros.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.diff.PageDiffSettingsManager;
import com.norvonex.confluence.handy.macros.pagestatus.PageStatusSettingsManager;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.settings.HandyHeaderSettingsService;
import com.norvonex.confluence.handy.macros.settings.HandyTasksSettingsService;

import javax.inject.Inject;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/settings")
public class SettingsResource {

    private final HandyPermissionService handyPermissionService;
    private final PageDiffSettingsManager pageDiffSettingsManager;
    private final HandyTasksSettingsService handyTasksSettingsService;
    private final HandyHeaderSettingsService handyHeaderSettingsService;
    private final PageStatusSettingsManager pageStatusSettingsManager;

    @Inject
    public SettingsResource(final HandyPermissionService handyPermissionService,
                            final PageDiffSettingsManager pageDiffSettingsManager,
                            final HandyTasksSettingsService handyTasksSettingsService,
                            final HandyHeaderSettingsService handyHeaderSettingsService, PageStatusSettingsManager pageStatusSettingsManager) {
        this.handyPermissionService = handyPermissionService;
        this.pageDiffSettingsManager = pageDiffSettingsManager;
        this.handyTasksSettingsService = handyTasksSettingsService;
        this.handyHeaderSettingsService = handyHeaderSettingsService;
        this.pageStatusSettingsManager = pageStatusSettingsManager;
    }

    /**
     * Turns page diff on or off for the given owner; the same owner string goes to the permission
     * check and to the settings manager, so the caller names which owner is changed and
     * isOwnerPermitted decides whether that is allowed.
     */
    @POST
    @Path("/handy-diff")
    public Response setHandyDiff(@FormParam("owner") String owner, @FormParam("enabled") boolean enabled) {

        if (handyPermissionService.isOwnerPermitted(owner) == false) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        pageDiffSettingsManager.setEnabled(owner, enabled);
        return Response.ok().build();
    }

    @POST
    @Path("/handy-header")
    public Response setHandyHeader(@FormParam("owner") String owner, @FormParam("enabled") boolean enabled) {

        if (handyPermissionService.isOwnerPermitted(owner) == false) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        handyHeaderSettingsService.setEnabled(owner, enabled);
        return Response.ok().build();
    }

    /**
     * Same pattern as the diff and header toggles, writing to the tasks settings service instead.
     */
    @POST
    @Path("/handy-tasks")
    public Response setHandyTasks(@FormParam("owner") String owner, @FormParam("enabled") boolean enabled) {

        if (handyPermissionService.isOwnerPermitted(owner) == false) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        handyTasksSettingsService.setEnabled(owner, enabled);
        return Response.ok().build();
    }

    @POST
    @Path("/handy-page-status")
    public Response setPageStatus(@FormParam("enabled") boolean enabled) {
        // There is no owner parameter here: the check uses the user bound to the current request
        // thread, and the page status setting itself is written without any owner.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (handyPermissionService.isConfluenceAdmin(user) == false) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        pageStatusSettingsManager.setPageStatusEnabled(enabled);
        return Response.ok().build();
    }

}
