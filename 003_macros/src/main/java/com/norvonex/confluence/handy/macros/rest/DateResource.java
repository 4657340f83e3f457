/*
 * Offers PUT endpoints that change dates held in a page's stored body: a general date element, a
 * date cell of a page properties report, and a task date. Each endpoint loads the content by id
 * and answers 404 if it is missing, then 403 if the current user lacks edit permission on it, and
 * only after both checks hands the change to the storage service. The class allows anonymous site
 * access, so within these methods the edit-permission check guards every write.
 */
package com.norvonex.confluence.handy.macros.rest;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentManager;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.storage.StorageService;
import com.norvonex.confluence.handy.macros.util.ServiceResult;

import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLStreamException;

import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

@Path("/date")
@AnonymousSiteAccess
public class DateResource {

    private final StorageService storageService;
    private final ConfluenceContentManager contentManager;
    private final HandyPermissionService handyPermissionService;

    @Inject
    public DateResource(StorageService storageService, ConfluenceContentManager contentManager, HandyPermissionService handyPermissionService) {
        this.storageService = storageService;
        this.contentManager = contentManager;
        this.handyPermissionService = handyPermissionService;
    }

    @PUT
    @Path("/")
    public Response updateDate(@FormParam("contentId") long contentId,
                               @FormParam("pageVersion") int pageVersion,
                               @FormParam("elementId") int elementId,
                               @FormParam("date") @DefaultValue("") String date) throws XMLStreamException {
        // An empty or absent date, which DefaultValue turns into "", is answered with 304 before
        // anything is loaded or written.
        if (date.isEmpty()) {
            return Response.notModified().build();
        }

        // Both the latest content and the version the client edited are needed because the storage
        // update receives both; if either is missing the answer is 404.
        Optional<Content> latestContentOptional = contentManager.getContent(contentId);
        Optional<Content> actualContentOptional = contentManager.getContent(contentId, pageVersion);

        if (latestContentOptional.isPresent() && actualContentOptional.isPresent()) {

            Content latestContent = latestContentOptional.get();
            Content actualContent = actualContentOptional.get();

            // Permission is judged on the latest version, not on the older version the client may
            // have worked from.
            if (handyPermissionService.hasCurrentUserContentEditPermission(latestContent) == false) {
                return Response.status(FORBIDDEN).build();
            }

            ServiceResult<Boolean> result = storageService.updateDate(latestContent, actualContent, elementId, date);

            // A failed storage result becomes a 500 whose body carries the service's error
            // message.
            return result.hasError() ?
                    Response.serverError().entity(result.getErrorMessage()).build() :
                    Response.ok().build();
        } else {
            return Response.status(NOT_FOUND).build();
        }
    }

    /**
     * Sets the date of a "Page Properties Report" element in the "colName" column on the given page.
     */
    @PUT
    @Path("/ppr")
    public Response updatePPRDate(@FormParam("contentId") long contentId,
                                  @FormParam("elementId") int elementId,
                                  @FormParam("date") String date,
                                  @FormParam("colName") String colName) {

        // Date and colName have no default value or empty check here and are passed to the storage
        // service as received.
        Optional<Content> contentOptional = contentManager.getContent(contentId);

        if (contentOptional.isPresent() == false) {
            return Response.status(NOT_FOUND).build();
        }

        Content content = contentOptional.get();

        if (handyPermissionService.hasCurrentUserContentEditPermission(content) == false) {
            return Response.status(FORBIDDEN).build();
        }

        // The response is 200 whenever this call returns normally.
        storageService.updatePPRBody(content, elementId, date, colName);

        return Response.ok().build();
    }

    @PUT
    @Path("/task")
    public Response updateTaskDate(@FormParam("contentId") long contentId,
                                   @FormParam("taskId") int taskId,
                                   @FormParam("elementId") int elementId,
                                   @FormParam("date") @DefaultValue("") String date) throws XMLStreamException {
        if (date.isEmpty()) {
            return Response.notModified().build();
        }

        // Only the latest version is loaded here, unlike updateDate, which also fetches the edited
        // version.
        Optional<Content> contentOptional = contentManager.getContent(contentId);

        if (contentOptional.isPresent() == false) {
            return Response.status(NOT_FOUND).build();
        }

        Content content = contentOptional.get();

        if (handyPermissionService.hasCurrentUserContentEditPermission(content) == false) {
            return Response.status(FORBIDDEN).build();
        }

        storageService.updateTaskDate(content, taskId, elementId, date);

        return Response.ok().build();
    }

}
