/*
 * REST endpoints for a page's status under /page/{contentId}/status. They read the status for view
 * or editor, add, update and delete it, and read its change history. Each endpoint first checks
 * read or edit permission through HandyPermissionService; if the check fails it logs a warning and
 * answers 403 with a plain text message. The class-level @AnonymousSiteAccess lets anonymous
 * requests reach these checks. Work goes to PageStatusService and PageStatusHistoryService, and
 * ViewRestEntityUtil turns view results into REST entities. Add and update load the Content
 * through ConfluenceContentManager before the edit check, while delete checks by id alone.
 */
package com.norvonex.confluence.handy.macros.rest.pagestatus;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.exceptions.ConflictException;
import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentManager;
import com.norvonex.confluence.handy.macros.pagestatus.PageStatusHistoryService;
import com.norvonex.confluence.handy.macros.pagestatus.PageStatusService;
import com.norvonex.confluence.handy.macros.pagestatus.dto.PageStatusDto;
import com.norvonex.confluence.handy.macros.pagestatus.dto.PageStatusEditorDto;
import com.norvonex.confluence.handy.macros.rest.pagestatus.entity.history.PageStatusHistoryRestEntity;
import com.norvonex.confluence.handy.macros.rest.view.ViewRestEntityUtil;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Slf4j
@AnonymousSiteAccess
@Path("/page")
public class PageStatusResource {

    private final PageStatusService pageStatusService;
    private final PageStatusHistoryService pageStatusHistoryService;
    private final HandyPermissionService handyPermissionService;
    private final ConfluenceContentManager contentManager;

    @Inject
    public PageStatusResource(PageStatusService pageStatusService,
                              PageStatusHistoryService pageStatusHistoryService,
                              HandyPermissionService handyPermissionService,
                              ConfluenceContentManager contentManager) {
        this.pageStatusService = pageStatusService;
        this.pageStatusHistoryService = pageStatusHistoryService;
        this.handyPermissionService = handyPermissionService;
        this.contentManager = contentManager;
    }

    @GET
    @Path("/{contentId}/status")
    @XsrfProtectionExcluded
    @Produces(APPLICATION_JSON)
    public Response getPageStatus(@PathParam("contentId") long contentId) {
        // The permission check runs before any status lookup, so nothing about the page is read
        // for a refused user.
        if (!handyPermissionService.hasCurrentUserContentReadPermission(contentId)) {
            log.warn("User does not have permission to read content (get-page-status), contentId={}", contentId);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("No permission to read content")
                    .build();
        }
        // ViewRestEntityUtil converts the status DTO from the service before it is sent.
        PageStatusDto pageStatus = pageStatusService.getPageStatusOrEmpty(contentId);
        return Response.ok(ViewRestEntityUtil.toPageStatusRestEntity(pageStatus)).build();
    }

    @GET
    @Path("/{contentId}/status/editor")
    @XsrfProtectionExcluded
    @Produces(APPLICATION_JSON)
    public Response getPageStatusForEditor(@PathParam("contentId") long contentId,
                                           @QueryParam("spaceKey") @DefaultValue("") String spaceKey) {
        if (!handyPermissionService.hasCurrentUserContentReadPermission(contentId)) {
            log.warn("User does not have permission to read content (get-page-status-editor), contentId={}", contentId);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("No permission to read content")
                    .build();
        }
        PageStatusEditorDto pageStatusEditor = pageStatusService.getPageStatusForEditorOrEmpty(contentId, spaceKey);
        return Response.ok(ViewRestEntityUtil.toPageStatusEditorRestEntity(pageStatusEditor)).build();
    }

    @POST
    @Path("/{contentId}/status/editor")
    public Response addPageStatus(@PathParam("contentId") long contentId,
                                  @FormParam("statusId") int statusId,
                                  @FormParam("statusSetId") int statusSetId) {
        // Content is loaded first because the edit check takes the Content object; getContent
        // yields null when the id does not resolve.
        Content content = getContent(contentId);
        if (!handyPermissionService.hasCurrentUserContentEditPermission(content)) {
            log.warn("User does not have permission to edit content (add-page-status-editor), contentId={}.", contentId);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("No permission to edit content")
                    .build();
        }
        // Each service failure maps to a status that carries its message: NotFoundException to
        // 404, ConflictException to 409, BadRequestException to 400, and any other
        // RuntimeException to 500. The specific types are caught before the RuntimeException
        // fallback.
        try {
            pageStatusService.addPageStatusForContent(content, statusId, statusSetId);
            return Response.ok("Page status added").build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        } catch (ConflictException e) {
            return Response.status(Response.Status.CONFLICT).entity(e.getMessage()).build();
        } catch (BadRequestException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (RuntimeException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Works like addPageStatus but calls the update service method and has no 409 branch, so any
     * failure other than not found or bad request yields 500.
     */
    @PUT
    @Path("/{contentId}/status/editor")
    @XsrfProtectionExcluded
    public Response updatePageStatus(@PathParam("contentId") long contentId,
                                     @FormParam("statusId") int statusId,
                                     @FormParam("statusSetId") int statusSetId) {
        Content content = getContent(contentId);
        if (!handyPermissionService.hasCurrentUserContentEditPermission(content)) {
            log.warn("User does not have permission to edit content (put-page-status-editor), contentId={}.", contentId);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("No permission to edit content")
                    .build();
        }
        try {
            pageStatusService.updatePageStatusForContent(content, statusId, statusSetId);
            return Response.ok().entity("Page status updated").build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        } catch (BadRequestException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (RuntimeException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Path("/{contentId}/status/editor")
    @XsrfProtectionExcluded
    public Response deletePageStatus(@PathParam("contentId") long contentId) {
        // Unlike add and update, the edit check here takes the id directly, so no Content is
        // loaded.
        if (!handyPermissionService.hasCurrentUserContentEditPermission(contentId)) {
            log.warn("User does not have permission to edit content (delete-page-status-editor), contentId={}.", contentId);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("No permission to edit content")
                    .build();
        }
        try {
            // Any RuntimeException from the delete becomes 500 with its message, and success
            // answers 204.
            pageStatusService.deletePageStatusForContent(contentId);
            return Response.noContent().entity("Page status deleted").build();
        } catch (RuntimeException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @GET
    @Path("/{contentId}/status/history")
    @Produces(APPLICATION_JSON)
    public Response getPageStatusHistory(@PathParam("contentId") long contentId) {
        // History uses the same read check as getPageStatus, and the service returns the list
        // already as REST entities.
        if (!handyPermissionService.hasCurrentUserContentReadPermission(contentId)) {
            log.warn("User does not have permission to read content (get-page-status-history), contentId={}", contentId);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("No permission to read content")
                    .build();
        }
        List<PageStatusHistoryRestEntity> pageStatusHistoryRestEntities =
                pageStatusHistoryService.getPageStatusHistoryRestEntities(contentId);
        return Response.ok(pageStatusHistoryRestEntities).build();
    }

    /**
     * Resolves an id to Content through ConfluenceContentManager, where a null id or an empty
     * Optional from the lookup both give null. The callers here pass a primitive long, so on those
     * paths the id is boxed and never null.
     */
    @Nullable
    private Content getContent(@Nullable Long contentId) {
        return Optional.ofNullable(contentId).flatMap(contentManager::getContent).orElse(null);
    }

}
