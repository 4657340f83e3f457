/*
 * Serves a JSON GET endpoint that lists the current Confluence user's personal notebooks and, on
 * request, business notebooks, and renders them into an HTML fragment with a Velocity template. It
 * returns that HTML together with the result of looking up the caller's current notebook in
 * whichever list the user is viewing. Evernote system errors become server errors, and the body
 * includes the rate-limit wait when the limit was the cause.
 */
package com.norvonex.confluence.evernote.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.type.Notebook;
import com.norvonex.confluence.evernote.entity.NotebooksRest;
import com.norvonex.confluence.evernote.managers.notebook.NotebookManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/notebooks-getter")
public class NotebooksGetterResource {

    private NotebookManager notebookManager;
    private I18nResolver i18n;

    public NotebooksGetterResource(NotebookManager notebookManager, I18nResolver i18n) {
        this.notebookManager = notebookManager;
        this.i18n = i18n;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getNotebooks(@QueryParam("currentNotebook") String currentNotebook,
                                 @QueryParam("businessAvailable") Boolean businessAvailable,
                                 @QueryParam("businessSelected") Boolean businessSelected) throws Exception {
        try {
            User user = AuthenticatedUserThreadLocal.getUser();
            List<Notebook> personalNotebooks = notebookManager.listNotebooks(user, false);
            // Business notebooks are fetched only when businessAvailable is true; otherwise an
            // empty list keeps the template's businessNotebooks value non-null. A missing
            // businessAvailable parameter throws on unboxing.
            List<Notebook> businessNotebooks = businessAvailable ? notebookManager.listNotebooks(user, true) : new ArrayList<>();

            HashMap<String, Object> velocityParams = new HashMap<>();
            velocityParams.put("i18n", i18n);
            velocityParams.put("personalNotebooks", personalNotebooks);
            velocityParams.put("businessNotebooks", businessNotebooks);
            // When business is unavailable, businessSelected is forced to false so the template
            // never shows a business selection with no business notebooks.
            velocityParams.put("businessSelected", businessAvailable ? businessSelected : false);

            String existsNotebook;
            // The current notebook is looked up in the list being shown: the business list only
            // when both flags are true, the personal list otherwise.
            if (businessAvailable && businessSelected) {
                existsNotebook = notebookManager.getNotebook(businessNotebooks, currentNotebook);
            } else {
                existsNotebook = notebookManager.getNotebook(personalNotebooks, currentNotebook);
            }

            String htmlNotebooks = VelocityUtils.getRenderedTemplate("/vm/notebooks-draw.vm", velocityParams);
            return Response.ok().entity(new NotebooksRest(htmlNotebooks, existsNotebook)).build();

        } catch (EDAMSystemException e) {
            // A rate limit with a duration of 30 yields status 500 with body {"rateLimit":30},
            // which lets the client tell it apart from other failures that return an empty 500.
            if (e.getErrorCode().equals(EDAMErrorCode.RATE_LIMIT_REACHED)) {
                return Response.serverError().entity("{\"rateLimit\":" + e.getRateLimitDuration() + "}").build();
            }
            return Response.serverError().build();
        }
    }
}
