/*
 * Exposes a GET endpoint at macro/getId that returns a new comment id as JSON, with anonymous
 * access allowed. The request context from the inherited resource base is set up before
 * TalkMacroManager is asked for the next id.
 */
package com.norvonex.confluence.talk.rest;

import com.atlassian.confluence.plugins.rest.resources.AbstractResource;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.confluence.talk.entity.rest.CommentIdEntity;
import com.norvonex.confluence.talk.manager.TalkMacroManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@AnonymousAllowed
@Path("macro")
public class TalkMacroResource extends AbstractResource {

    private TalkMacroManager talkMacroManager;

    public TalkMacroResource(TalkMacroManager talkMacroManager, UserAccessor userAccessor,
            SpacePermissionManager spacePermissionManager) {
        super(userAccessor, spacePermissionManager);
        this.talkMacroManager = talkMacroManager;
    }

    @GET
    @Path("getId")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getComments() {
        createRequestContext();
        // The value from getNextId is wrapped in CommentIdEntity to form the JSON body, and the
        // response status is 200.
        CommentIdEntity commentId = new CommentIdEntity(talkMacroManager.getNextId());
        return Response.ok().entity(commentId).build();
    }
}
