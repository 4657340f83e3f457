/*
 * Serves a JSON GET endpoint that renders the current user's tags, personal or business according
 * to businessSelected, into an HTML fragment with a Velocity template. It returns the fragment as
 * a single-entry object keyed htmlView. Evernote system errors become server errors, and the body
 * includes the rate-limit duration when the limit was hit.
 */
package com.norvonex.confluence.evernote.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMSystemException;
import com.norvonex.confluence.evernote.managers.tag.TagManager;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/tags-getter")
public class TagsGetterResource {

    private TagManager tagManager;
    private I18nResolver i18n;

    public TagsGetterResource(TagManager tagManager, I18nResolver i18n) {
        this.tagManager = tagManager;
        this.i18n = i18n;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTags(@QueryParam("businessSelected") Boolean businessSelected) throws Exception {
        try {
            HashMap<String, Object> velocityParams = new HashMap<>();
            velocityParams.put("i18n", i18n);
            velocityParams.put("tags", tagManager.listTags(AuthenticatedUserThreadLocal.getUser(), businessSelected));

            // htmlView is declared final because the anonymous map subclass below captures it.
            final String htmlView = VelocityUtils.getRenderedTemplate("/vm/tags-draw.vm", velocityParams);
            // Double-brace initialization creates an anonymous HashMap subclass holding the single
            // htmlView entry, which becomes the JSON response entity.
            return Response.ok().entity(new HashMap<String, String>() {{
                put("htmlView", htmlView);
            }}).build();

        } catch (EDAMSystemException e) {
            // Rate limits return status 500 with a {"rateLimit":seconds} body so the client can
            // wait and retry; other system errors return an empty 500.
            if (e.getErrorCode().equals(EDAMErrorCode.RATE_LIMIT_REACHED)) {
                return Response.serverError().entity("{\"rateLimit\":" + e.getRateLimitDuration() + "}").build();
            }
            return Response.serverError().build();
        }
    }
}
