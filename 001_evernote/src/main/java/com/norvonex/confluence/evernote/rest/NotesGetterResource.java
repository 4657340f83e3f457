/*
 * Serves a JSON GET endpoint that returns one page of the current user's notes as an HTML fragment
 * plus paging data. The query parameters go to the note manager as filters and sort options, with
 * the tags split on commas first. The user's token record then supplies the web API prefix and
 * either the personal or the business token for the template. The response carries the rendered
 * HTML, the offset for the next request and whether more notes remain. Evernote system errors map
 * to server errors in the same way as the other getter endpoints.
 */
package com.norvonex.confluence.evernote.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMSystemException;
import com.norvonex.confluence.evernote.entity.NotesAdderRest;
import com.norvonex.confluence.evernote.entity.NotesWrapper;
import com.norvonex.confluence.evernote.managers.note.NoteManager;
import com.norvonex.confluence.evernote.managers.user.UserTokenManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/note-getter")
public class NotesGetterResource {

    private NoteManager noteManager;
    private UserTokenManager userTokenManager;
    private I18nResolver i18n;

    public NotesGetterResource(UserTokenManager userTokenManager, NoteManager noteManager, I18nResolver i18n) {
        this.noteManager = noteManager;
        this.userTokenManager = userTokenManager;
        this.i18n = i18n;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getNotes(@QueryParam("offset") Integer offset,
                             @QueryParam("words") String words,
                             @QueryParam("notebookGuid") String notebookGuid,
                             @QueryParam("isBusiness") Boolean isBusiness,
                             @QueryParam("sortId") Integer sortId,
                             @QueryParam("sortAscending") Boolean sortAscending,
                             @QueryParam("tags") String tags) throws Exception {
        User user = AuthenticatedUserThreadLocal.getUser();
        try {
            List<String> listTags = new ArrayList<>();
            // An empty tags parameter yields an empty list, so it is not filtered on and does
            // not mark the result as a search; a null tags parameter throws.
            if (!tags.isEmpty()) {
                listTags = Arrays.asList(tags.split(","));
            }

            NotesWrapper notesWrapper = noteManager.listNotes(user, offset, words, notebookGuid, isBusiness, sortId, sortAscending, listTags);
            UserTokenManager.TokenWrapper tokenWrapper = userTokenManager.getToken(user);
            Map<String, Object> notesMap = new HashMap<>();
            notesMap.put("notes", notesWrapper.getEvernoteNotesList());
            notesMap.put("webapiurlprefix", tokenWrapper.getWebApiUrlPrefix());
            // isBusiness decides which token is used, and the token is URL-encoded before it
            // reaches the template; a null isBusiness throws on unboxing.
            notesMap.put("authToken", URLEncoder.encode(isBusiness ? tokenWrapper.getBusinessAccessToken() : tokenWrapper.getAccessToken()));
            notesMap.put("notebookGuid", notebookGuid);
            notesMap.put("i18n", i18n);
            // isSearch is only ever set to true; when there are no tags and no words, it is left
            // out of the map rather than set to false. A null words parameter throws here.
            if (listTags.size() > 0 || !words.isEmpty()) notesMap.put("isSearch", true);

            String htmlNotes = VelocityUtils.getRenderedTemplate("/vm/notes-draw.vm", notesMap);
            // For offset 20 with 10 notes returned out of 45 in total, nextOffset is 30 and
            // hasMoreNotes is true; for offset 40 with 5 returned, nextOffset is 45 and
            // hasMoreNotes is false.
            int nextOffset = offset + notesWrapper.getEvernoteNotesList().size();
            boolean hasMoreNotes = nextOffset < notesWrapper.getTotalNotes();
            return Response.ok().entity(new NotesAdderRest(htmlNotes, nextOffset, hasMoreNotes)).build();
        } catch (EDAMSystemException e) {
            // A rate limit returns status 500 with the wait duration in a small JSON body; any
            // other system error returns an empty 500.
            if (e.getErrorCode().equals(EDAMErrorCode.RATE_LIMIT_REACHED)) {
                return Response.serverError().entity("{\"rateLimit\":" + e.getRateLimitDuration() + "}").build();
            }
            return Response.serverError().build();
        }
    }
}
