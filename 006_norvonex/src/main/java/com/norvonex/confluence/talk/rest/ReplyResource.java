/*
 * REST endpoints for deleting, liking, adding and editing replies on a talk comment. Each handler
 * first loads the page by id and fetches the comment, plus the reply when one is named. It then
 * checks the remote user's permission and answers 403 when it is denied. Next it refuses an
 * archived comment with a server error whose body is "archived". Only then does it call
 * TalkManager. Delete, add and edit queue the page in the reindexation cache, and like, add and
 * edit return the reply built by EntityHandler and mapped by EntityMapper. Anonymous access is
 * allowed on the class, so the permission manager decides what an anonymous user may do.
 */
package com.norvonex.confluence.talk.rest;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.confluence.talk.ao.service.TalkCommentService;
import com.norvonex.confluence.talk.cache.PageReindexationCacheManager;
import com.norvonex.confluence.talk.cache.RealTimeUpdateCache;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.EntityHandler;
import com.norvonex.confluence.talk.entity.EntityType;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;
import com.norvonex.confluence.talk.mapper.EntityMapper;
import com.norvonex.confluence.talk.service.TaskService;
import com.norvonex.confluence.talk.task.PageInfo;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@AnonymousAllowed
@Path("replies")
public class ReplyResource {

    private TalkManager talkManager;

    private TalkPermissionManager permissionManager;
    private PageReindexationCacheManager reindexationCacheManager;
    private TalkUserHelper userHelper;
    private PageManager pageManager;
    private EntityHandler entityHandler;
    private RealTimeUpdateCache updateCache;
    private TalkCommentService talkCommentService;
    private TaskService taskService;
    private EntityMapper entityMapper;

    @Inject
    public ReplyResource(TalkManager talkManager, TalkPermissionManager permissionManager,
                         PageReindexationCacheManager reindexationCacheManager, TalkUserHelper userHelper,
                         PageManager pageManager, EntityHandler entityHandler, RealTimeUpdateCache updateCache,
                         TalkCommentService talkCommentService, TaskService taskService, EntityMapper entityMapper) {
        this.talkManager = talkManager;
        this.permissionManager = permissionManager;
        this.reindexationCacheManager = reindexationCacheManager;
        this.userHelper = userHelper;
        this.pageManager = pageManager;
        this.entityHandler = entityHandler;
        this.updateCache = updateCache;
        this.talkCommentService = talkCommentService;
        this.taskService = taskService;
        this.entityMapper = entityMapper;
    }

    @DELETE
    @Path("delete")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteReply(@FormParam("contentId") Long contentId,
                                @FormParam("commentId") String commentId,
                                @FormParam("replyId") Integer replyId) {
        // The comment and reply are loaded before the permission check because the check needs
        // both.
        final ContentEntityObject content = this.getContent(contentId);
        final Comment comment = talkManager.getComment(content, commentId);
        final Reply reply = talkManager.getReplyById(content, commentId, replyId);
        // Deleting uses the reply edit permission, the same rule the edit handler applies.
        if (!permissionManager.hasReplyEditPermission(userHelper.getRemoteUser(), comment, reply, content)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The archive check comes after the permission check, so a caller without rights gets 403
        // rather than the "archived" response.
        if (comment.getArchived()) {
            return Response.serverError().entity("archived").build();
        }

        talkManager.deleteReply(content, commentId, replyId);
        // The page id is queued for reindexation only after the delete call has returned.
        reindexationCacheManager.add(contentId);
        return Response.ok().build();
    }

    @POST
    @Path("like")
    @Produces(MediaType.APPLICATION_JSON)
    public Response likeReply(@FormParam("contentId") Long contentId,
                              @FormParam("commentId") String commentId,
                              @FormParam("replyId") Integer replyId) {
        final ContentEntityObject content = this.getContent(contentId);
        final ConfluenceUser user = userHelper.getRemoteUser();
        final Comment comment = talkManager.getComment(content, commentId);
        final Reply reply = talkManager.getReplyById(content, commentId, replyId);

        // Liking needs only view permission, while add needs talk edit permission and edit needs
        // reply edit permission.
        if (!permissionManager.hasTalkViewPermission(user, comment, content)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (comment.getArchived()) {
            return Response.serverError().entity("archived").build();
        }

        // The user key passed here is never null, because getRemoteUserKey turns a null key into
        // an empty string.
        talkManager.likeReply(content, comment, reply, this.getRemoteUserKey());
        // The like handler does not queue reindexing. The response is built from the reply object
        // loaded before likeReply, shaped for the current user.
        return Response.ok(entityMapper.mapEntity(entityHandler.handleReply(comment, reply, user, content))).build();
    }

    @POST
    @Path("add")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addReply(@FormParam("contentId") Long contentId,
                             @FormParam("commentId") String commentId,
                             @FormParam("reply-text") String replyText,
                             @FormParam("assignee") String assignee) {
        final AbstractPage content = this.getContent(contentId);
        final ConfluenceUser user = userHelper.getRemoteUser();
        final Comment comment = talkManager.getComment(content, commentId);

        if (!permissionManager.hasTalkEditPermission(user, comment, content)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (comment.getArchived()) {
            return Response.serverError().entity("archived").build();
        }

        // A null assignee means no assignment. A name that resolves to no user ends the request
        // with 400 before anything is written.
        ConfluenceUser assigneeUser = null;
        if (assignee != null) {
            assigneeUser = userHelper.getUserByName(assignee);
            if (assigneeUser == null) {
                return Response.status(Response.Status.BAD_REQUEST).entity("assignee not exist").build();
            }
        }

        // With an assignee, a plain talk comment is converted to a task and a task record is
        // created for the page. A comment already of a task type is only reassigned. Any other
        // type changes nothing here, but the assignee's full name is still set on the response
        // below.
        if (assigneeUser != null) {
            String assigneeUserKey = assigneeUser.getKey().getStringValue();
            if (EntityType.TALK.getValue().equals(comment.getType())) {
                talkCommentService.convertToTask(comment.getId(), assigneeUserKey);
                taskService.create(comment.getId(), new PageInfo(content), assigneeUserKey);
            } else if (EntityType.isTask(comment.getType())) {
                taskService.reassign(comment.getId(), assigneeUserKey);
            }
        }

        // The reply is authored under the remote user's key, which is empty when there is none.
        // addReply returns the stored reply, and later steps need that object's id.
        Reply reply = new Reply(this.getRemoteUserKey(), replyText);
        reply = talkManager.addReply(content, comment, reply);
        // Records the new reply id against the comment in the real-time update cache. The id must
        // come from the saved reply returned above.
        updateCache.set(commentId, reply.getId());
        reindexationCacheManager.add(contentId);
        ReplyEntity entity = entityHandler.handleReply(comment, reply, user, content);
        if (assigneeUser != null) {
            // The full name is known only from the resolved user, so it is set on the entity after
            // handleReply has built it.
            entity.setAssigneeFullName(assigneeUser.getFullName());
        }
        return Response.ok(entityMapper.mapEntity(entity)).build();
    }

    @POST
    @Path("edit")
    @Produces(MediaType.APPLICATION_JSON)
    public Response editReply(@FormParam("contentId") Long contentId,
                              @FormParam("commentId") String commentId,
                              @FormParam("replyId") Integer replyId,
                              @FormParam("reply-text") String replyText) {
        final ContentEntityObject content = this.getContent(contentId);
        final ConfluenceUser user = userHelper.getRemoteUser();
        final Comment comment = talkManager.getComment(content, commentId);
        final Reply reply = talkManager.getReplyById(content, commentId, replyId);

        if (!permissionManager.hasReplyEditPermission(user, comment, reply, content)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (comment.getArchived()) {
            return Response.serverError().entity("archived").build();
        }

        // The reply is changed in memory first, and updateReply then persists it with the text
        // exactly as given.
        reply.setText(replyText);
        talkManager.updateReply(content, commentId, reply);
        reindexationCacheManager.add(contentId);
        return Response.ok(entityMapper.mapEntity(entityHandler.handleReply(comment, reply, user, content))).build();
    }

    private String getRemoteUserKey() {
        // StringUtils.defaultString turns a null key into an empty string, so callers never
        // receive null.
        return StringUtils.defaultString(userHelper.getKey(userHelper.getRemoteUser()));
    }

    /**
     * Loads the page or blog post by id through PageManager. All four handlers start from this
     * result.
     */
    private AbstractPage getContent(Long contentId) {
        return pageManager.getAbstractPage(contentId);
    }
}
