/*
 * Handles form POSTs that add a task to a piece of content's stored body and return the new task's
 * id with its rendered markup. The steps run in a fixed order: look up the content, check edit
 * rights, reject a blank summary, compute the next task id, then write the task through the
 * storage service.
 */
package com.norvonex.confluence.handy.macros.rest.task;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentManager;
import com.norvonex.confluence.handy.macros.rest.task.entity.TaskRestEntity;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.storage.StorageService;

import java.util.Objects;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLStreamException;

@AnonymousSiteAccess
@Path("/task")
public class TasksResource {
    private final StorageService storageService;
    private final ConfluenceContentManager contentManager;
    private final HandyPermissionService handyPermissionService;

    @Inject
    public TasksResource(StorageService storageService,
                         ConfluenceContentManager contentManager,
                         HandyPermissionService handyPermissionService) {
        this.storageService = storageService;
        this.contentManager = contentManager;
        this.handyPermissionService = handyPermissionService;
    }

    @POST
    @Path("/")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response createNewTask(@FormParam("contentId") long contentId,
                                   @FormParam("lastTaskId") int lastTaskId,
                                   @FormParam("summary") @DefaultValue("") String summary) throws XhtmlException, XMLStreamException {
        // A missing content item yields 404 before any permission check. With a primitive long, an
        // absent contentId form field arrives as 0.
        Content content = contentManager.getContent(contentId).orElse(null);
        if (Objects.isNull(content)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // This overload returns false for a user without Confluence use permission, or when the
        // user lacks the UPDATE operation on the content.
        if (!handyPermissionService.hasCurrentUserContentEditPermission(content)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // A blank or whitespace-only summary ends the request with 304 Not Modified, and storage
        // is never touched. DefaultValue makes a missing summary field an empty string, so trim is
        // never called on null.
        if (summary.trim().isEmpty()) {
            return Response.notModified().build();
        }
        // The id is derived from lastTaskId and the current content before anything is written.
        // The same value is then passed to the insert, so the id in the response matches the
        // markup that was stored.
        int nextTaskId = storageService.getNextTaskId(lastTaskId, content);
        String createdTaskMarkup = storageService.createNewTaskInContentStorage(lastTaskId, nextTaskId, content, summary);
        TaskRestEntity taskRestEntity = new TaskRestEntity(nextTaskId, createdTaskMarkup);
        return Response.ok(taskRestEntity).build();
    }
}
