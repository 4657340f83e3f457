/*
 * Exposes the REST endpoints behind page discussions: loading comments with their viewer
 * permissions, saving drafts, inserting new discussions, tasks and suggestions into a page,
 * resolving and archiving, editing visibility, colour and priority, polling for new replies, and
 * per-user settings and favourites. Each handler resolves the page through PageManager and the
 * caller through TalkUserHelper, loads the comment from TalkManager, checks TalkPermissionManager,
 * and only then changes state. Resolve and archive record the id of the reply they add in
 * RealTimeUpdateCache. The updates endpoint compares that id with the reply id each client last
 * saw and returns only the newer replies.
 */
package com.norvonex.confluence.talk.rest;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.highlight.SelectionModificationException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.norvonex.confluence.talk.ao.service.DefaultTalkCommentService;
import com.norvonex.confluence.talk.ao.service.TalkCommentService;
import com.norvonex.confluence.talk.ao.service.TalkSettingsService;
import com.norvonex.confluence.talk.cache.PageReindexationCacheManager;
import com.norvonex.confluence.talk.cache.RealTimeUpdateCache;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Draft;
import com.norvonex.confluence.talk.entity.EntityHandler;
import com.norvonex.confluence.talk.entity.EntityType;
import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.entity.rest.CommentEntity;
import com.norvonex.confluence.talk.entity.rest.CommentIdEntity;
import com.norvonex.confluence.talk.entity.rest.CommentParamsEntity;
import com.norvonex.confluence.talk.entity.rest.CommentsEntity;
import com.norvonex.confluence.talk.entity.rest.PermissionsEntity;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;
import com.norvonex.confluence.talk.entity.rest.ReplyUserInfoEntity;
import com.norvonex.confluence.talk.entity.rest.SettingsEntity;
import com.norvonex.confluence.talk.license.TalkLicenseManager;
import com.norvonex.confluence.talk.manager.InsertManager;
import com.norvonex.confluence.talk.manager.ResolveTalkManager;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;
import com.norvonex.confluence.talk.mapper.EntityMapper;
import com.norvonex.confluence.talk.service.PermissionService;
import com.norvonex.confluence.talk.service.TalkFavoritesService;
import com.norvonex.confluence.talk.service.TaskService;
import com.norvonex.confluence.talk.task.PageInfo;
import com.norvonex.confluence.talk.task.Task;
import com.norvonex.confluence.talk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import static java.util.Collections.singletonList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;

/**
 * Every endpoint is reachable without login, so the handlers do their own checks. Anonymous
 * callers get an empty user key from getRemoteUserKey. Endpoints without ReadOnlyAccessAllowed are
 * subject to the platform's read-only access mode.
 */
@AnonymousAllowed
@Path("comments")
public class TalkResource {
    private static final Logger log = LoggerFactory.getLogger(TalkResource.class);
    private TalkManager talkManager;
    private EntityHandler entityHandler;
    private ResolveTalkManager resolveTalkManager;
    private TalkLicenseManager talkLicenseManager;
    private TalkPermissionManager permissionManager;
    private TalkUserHelper userHelper;
    private TalkSettingsService settingsService;
    private TalkFavoritesService favoritesService;
    private PageManager pageManager;
    private I18nResolver i18n;
    /**
     * Holds, per comment id, the id of the last reply added by a resolve or archive action.
     * getLatestUpdates reads it to decide which comments a polling client must reload.
     */
    private RealTimeUpdateCache updateCache;
    private AccessModeCompatService accessModeCompatService;
    private InsertManager insertManager;
    private TaskService taskService;
    private PermissionService permissionService;
    private TalkCommentService talkCommentService;
    /**
     * Receives the ids of pages whose discussion state changed through archiving, so they can be
     * queued for reindexing.
     */
    private PageReindexationCacheManager reindexationCacheManager;
    private EntityMapper entityMapper;

    /**
     * All collaborators are injected once and kept for the resource's lifetime, and no handler
     * reassigns them.
     */
    @Inject
    public TalkResource(
            TalkManager talkManager,
            EntityHandler entityHandler,
            ResolveTalkManager resolveTalkManager,
            TalkLicenseManager talkLicenseManager,
            TalkPermissionManager permissionManager,
            TalkUserHelper userHelper,
            TalkSettingsService settingsService,
            TalkFavoritesService favoritesService,
            PageManager pageManager,
            I18nResolver i18n,
            RealTimeUpdateCache updateCache,
            AccessModeCompatService accessModeCompatService,
            InsertManager insertManager,
            TaskService taskService,
            PermissionService permissionService,
            TalkCommentService talkCommentService,
            PageReindexationCacheManager reindexationCacheManager,
            EntityMapper entityMapper
    ) {
        this.talkManager = talkManager;
        this.entityHandler = entityHandler;
        this.resolveTalkManager = resolveTalkManager;
        this.talkLicenseManager = talkLicenseManager;
        this.permissionManager = permissionManager;
        this.userHelper = userHelper;
        this.settingsService = settingsService;
        this.favoritesService = favoritesService;
        this.pageManager = pageManager;
        this.i18n = i18n;
        this.updateCache = updateCache;
        this.accessModeCompatService = accessModeCompatService;
        this.insertManager = insertManager;
        this.taskService = taskService;
        this.permissionService = permissionService;
        this.talkCommentService = talkCommentService;
        this.reindexationCacheManager = reindexationCacheManager;
        this.entityMapper = entityMapper;
    }

    @ReadOnlyAccessAllowed
    @POST
    @Path("comments-and-user-permissions")
    @Produces(APPLICATION_JSON)
    public Response getCommentsAndUserPermissions(
            @FormParam("contentId") List<Long> contentIds,
            @FormParam("commentId") List<String> commentsIds
    ) {
        // contentIds and commentsIds are parallel lists: the page at position i holds the comment
        // at position i.
        List<ContentEntityObject> contents = getContents(contentIds);
        ConfluenceUser remoteUser = userHelper.getRemoteUser();
        // Comments the caller may not view are dropped inside getCommentEntities, so this list can
        // be shorter than the request.
        List<CommentEntity> comments = getCommentEntities(contents, commentsIds, remoteUser);

        // An empty result answers 403 whether nothing was requested or nothing was visible, so a
        // caller cannot tell a hidden comment from a missing one.
        if (comments.isEmpty()) {
            return Response.status(FORBIDDEN).build();
        }

        boolean isReadOnlyMode = accessModeCompatService.isReadOnlyAccessModeEnabled();
        // Anonymous callers never see the tasks feature discovery, and the settings service is not
        // asked about them.
        Boolean isTasksFeatureDiscovery = remoteUser != null && settingsService.shouldShowTaskFeatureDiscovery(remoteUser);
        CommentsEntity entity = new CommentsEntity(
                talkLicenseManager.getLicenseAttributes(),
                comments,
                getRemoteUserKey(),
                isReadOnlyMode,
                isTasksFeatureDiscovery
        );

        return Response.ok().entity(entityMapper.mapEntity(entity)).build();
    }

    @POST
    @Path("comment/draft")
    @Produces(APPLICATION_JSON)
    public Response saveCommentDraft(
            @FormParam("question") String question,
            @FormParam("contentId") Long contentId,
            @FormParam("pageVersion") int pageVersion,
            @FormParam("viewableUsers") Set<String> viewableUsers,
            @FormParam("viewableGroups") Set<String> viewableGroups,
            @FormParam("oldViewableUsers") Set<String> oldViewableUsers,
            @FormParam("oldViewableGroups") Set<String> oldViewableGroups,
            @FormParam("commentId") String commentId,
            @FormParam("suggestion") Boolean suggestion
    ) {
        // Reply number 1 is the question that opens a discussion. Its text has HTML entities
        // unescaped, while the raw form is passed as the last argument.
        Reply reply = new Reply(1, getRemoteUserKey(), StringUtils.unEscapeHtmlEntities(question), suggestion,
                question);
        ContentEntityObject content = getContent(contentId);
        ConfluenceUser user = userHelper.getRemoteUser();
        Permissions newPermissions = new Permissions(userHelper.getKeys(viewableUsers), viewableGroups);
        Permissions oldPermissions = new Permissions(userHelper.getKeys(oldViewableUsers), oldViewableGroups);
        // Without a comment id a new draft is created. The "current" permissions are built from
        // the old values the client sent, so the merge works against the client's own baseline.
        if (commentId == null) {
            Permissions currentPermissions = new Permissions(userHelper.getKeys(oldViewableUsers), oldViewableGroups);
            newPermissions = permissionService.mergePermissions(currentPermissions, oldPermissions, newPermissions);
            // getPermissionsWithAuthor is applied after the merge so that the author's access is
            // added whatever the client removed.
            newPermissions = permissionService.getPermissionsWithAuthor(newPermissions, user, content);

            // A Draft records the page version the question was written against. The type falls
            // back to TALK for a null or false suggestion flag.
            Comment comment = new Comment(null, new Draft(pageVersion), newPermissions, suggestion);
            comment.setType(Boolean.TRUE.equals(suggestion) ? EntityType.SUGGESTION.getValue() : EntityType.TALK.getValue());
            // saveComment returns the generated id, which replaces the null commentId in the
            // response.
            commentId = talkManager.saveComment(content, comment, reply);
        } else {
            // Here the merge starts from the permissions stored on the comment, so changes made by
            // others since the client loaded it are kept where the client did not touch them.
            Comment comment = talkManager.getComment(content, commentId);
            newPermissions = permissionService.mergePermissions(comment.getPermissions(), oldPermissions, newPermissions);
            newPermissions = permissionService.getPermissionsWithAuthor(newPermissions, user, content);
            if (comment.getArchived()) {
                // archived comment can't be updated
                return Response.serverError().entity("archived").build();
            }
            // A draft may be edited only by the user who wrote its first reply. A published
            // comment needs talk edit permission instead.
            if (comment.isDraft() ? !getRemoteUserKey().equals(comment.getReplies().get(0).getUserKey())
                    : !permissionManager.hasTalkEditPermission(user, comment, content)) {
                return Response.status(FORBIDDEN).build();
            }
            comment.setPermissions(newPermissions);
            talkManager.updateComment(comment);
            // The comment row and the separate permission store are updated one after the other.
            // Both calls are needed for the new visibility to take effect in each place.
            talkCommentService.setPermissions(comment);
            // Only drafts get their question text replaced, and an empty text leaves the stored
            // question untouched.
            if (comment.isDraft() && !reply.getText().isEmpty()) {
                talkManager.updateReply(content, comment.getId(), reply);
            }
        }
        return Response.ok().entity(entityMapper.mapEntity(new CommentIdEntity(commentId))).build();
    }

    @POST
    @Path("comment/permissions")
    @Produces(APPLICATION_JSON)
    public Response saveCommentPermissions(
            @FormParam("contentId") Long contentId,
            @FormParam("viewableUsers") Set<String> viewableUsers,
            @FormParam("viewableGroups") Set<String> viewableGroups,
            @FormParam("oldViewableUsers") Set<String> oldViewableUsers,
            @FormParam("oldViewableGroups") Set<String> oldViewableGroups,
            @FormParam("commentId") String commentId
    ) {
        ContentEntityObject content = getContent(contentId);
        Comment comment = talkManager.getComment(content, commentId);
        // Uses the same ownership rule as saving a draft: the first reply's author for drafts,
        // talk edit permission otherwise. Here the access check runs before the archived check, so
        // an unauthorised caller gets 403 even on an archived comment.
        if (comment.isDraft() ? !getRemoteUserKey().equals(comment.getReplies().get(0).getUserKey())
                : !permissionManager.hasTalkEditPermission(userHelper.getRemoteUser(), comment, content)) {
            return Response.status(FORBIDDEN).build();
        }
        if (comment.getArchived()) {
            // archived comment can't be updated
            return Response.serverError().entity("archived").build();
        }
        Permissions newPermissions = new Permissions(userHelper.getKeys(viewableUsers), viewableGroups);
        Permissions oldPermissions = new Permissions(userHelper.getKeys(oldViewableUsers), oldViewableGroups);
        Permissions currentPermissions = comment.getPermissions();
        // Three-way merge: the stored permissions are the base, and the client's change from old
        // to new is applied on top.
        newPermissions = permissionService.mergePermissions(currentPermissions, oldPermissions, newPermissions);
        newPermissions = permissionService.getPermissionsWithAuthor(newPermissions, userHelper.getRemoteUser(), content);
        comment.setPermissions(newPermissions);
        talkManager.updateComment(comment);
        talkCommentService.setPermissions(comment);
        return Response.ok().build();
    }

    @POST
    @Path("comment/resolve")
    @Produces(APPLICATION_JSON)
    public Response resolveComment(
            @FormParam("contentId") Long contentId,
            @FormParam("commentId") String commentId,
            @FormParam("isEditor") Boolean isEditor,
            @FormParam("suggestionStatus") Integer suggestionStatus)
    {
        AbstractPage content = getContent(contentId);
        Comment comment = talkManager.getComment(content, commentId);
        ConfluenceUser user = userHelper.getRemoteUser();

        // Any resolve needs talk edit permission. Accepting a suggestion also needs page edit
        // permission, because it changes the page body.
        if (!permissionManager.hasTalkEditPermission(user, comment, content)) {
            return Response.status(FORBIDDEN).build();
        }
        if (comment.getArchived()) {
            // archived comment can't be updated
            return Response.serverError().entity("archived").build();
        }
        if (DefaultTalkCommentService.SUGGESTION_ACCEPTED.equals(suggestionStatus)
                && !permissionManager.hasPageEditPermission(user, content)) {
            return Response.status(FORBIDDEN).build();
        }
        // A null isEditor counts as false. The page is rewritten here only outside the editor:
        // suggestions are applied or declined according to suggestionStatus, and other discussions
        // have their page markup updated.
        if (isEditor == null || !isEditor) {
            if (comment.getSuggestion() != null && comment.getSuggestion()) {
                resolveTalkManager.resolveSuggestion(content, comment, suggestionStatus);
            } else {
                resolveTalkManager.updatePage(content, commentId);
            }
        }
        String replyText;
        // A null status is mapped to 0 so the switch does not unbox null. For example, status 2
        // picks the declined message, while null or 0 picks the plain resolve message.
        switch (suggestionStatus == null ? 0 : suggestionStatus) {
            case 1:
                replyText = i18n.getText("com.norvonex.confluence.talk.suggestion.accepted.discussion.comment");
                break;
            case 2:
                replyText = i18n.getText("com.norvonex.confluence.talk.suggestion.declined.discussion.comment");
                break;
            default:
                replyText = i18n.getText("com.norvonex.confluence.talk.resolve.discussion.comment");
        }
        // The system reply is posted under the caller's key, or under an empty key for anonymous
        // callers.
        Reply reply = new Reply(getRemoteUserKey(), replyText);
        // The previous page version is passed so the resolve can refer to the page as it was
        // before this change. On a page with no earlier version, the current id is used.
        ContentEntityObject prevCeo = pageManager.getPreviousVersion(content);
        talkManager.resolveComment(
                content,
                commentId,
                reply,
                prevCeo == null ? content.getId() : prevCeo.getId(),
                contentId,
                isEditor,
                suggestionStatus
        );
        // Publishing the new reply id lets clients that are polling getLatestUpdates detect that
        // this comment changed.
        updateCache.set(commentId, reply.getId());
        return Response.ok().build();
    }

    @POST
    @Path("comment/archive")
    @Produces(APPLICATION_JSON)
    public Response archiveComment(
            @FormParam("contentId") Long contentId,
            @FormParam("commentId") String commentId,
            @FormParam("archive") Boolean archive
    ) {
        ContentEntityObject content = getContent(contentId);
        ConfluenceUser user = userHelper.getRemoteUser();

        Comment comment = talkManager.getComment(content, commentId);

        // Archiving and restoring both need talk edit permission. There is no archived-state
        // check, because this endpoint is how the state is reversed.
        if (!permissionManager.hasTalkEditPermission(user, comment, content)) {
            return Response.status(FORBIDDEN).build();
        }

        String commentText;
        // archive is unboxed here, so the form field must be present.
        if (archive) {
            commentText = i18n.getText("com.norvonex.confluence.talk.archive.discussion.comment");
        } else {
            commentText = i18n.getText("com.norvonex.confluence.talk.restore.discussion.comment");
        }

        Reply reply = new Reply(getRemoteUserKey(), commentText);
        // The XOR is true only when the requested state differs from the current one. Archiving an
        // already archived comment writes nothing and leaves the cache untouched.
        if (comment.getArchived() ^ archive) {
            talkManager.archiveComment(content, commentId, reply, archive);
            updateCache.set(commentId, reply.getId());
        }
        // The page is queued for reindexing even when the state did not change.
        reindexationCacheManager.add(contentId);

        // The response renders the system reply built above, whether or not it was stored.
        return Response.ok(entityMapper.mapEntity(entityHandler.handleReply(comment, reply, user, content))).build();
    }

    @POST
    @Path("like/users")
    @Produces(APPLICATION_JSON)
    public Response users(@FormParam("userKeys") Set<String> userKeys) {
        // Each key becomes one display entry, in the set's iteration order.
        Iterable<ReplyUserInfoEntity> entities = userKeys.stream()
                .map(key -> {
                    ConfluenceUser user = userHelper.getUser(key);
                    // The picture is looked up before the null check, so the helper is called with
                    // a null user for unknown keys.
                    String pictureProfilePath = userHelper.getUserProfilePicture(user).getUriReference();
                    String username;
                    // Name fallback order: full name of a known user, then the raw key, then
                    // "Anonymous" for a null or empty key.
                    if (user != null) {
                        username = user.getFullName();
                    } else if (key != null && !key.isEmpty()) {
                        username = key;
                    } else {
                        username = "Anonymous";
                    }
                    return new ReplyUserInfoEntity(username, pictureProfilePath, key, "");
                })
                .collect(Collectors.toList());
        return Response.ok(entityMapper.mapEntity(entities)).build();
    }

    @GET
    @Path("comment/params")
    @Produces(APPLICATION_JSON)
    public Response getParams(
            @QueryParam("contentId") Long contentId,
            @QueryParam("commentId") String commentId
    ) {
        ContentEntityObject content = getContent(contentId);
        // The full comment with all its replies is loaded, because the first reply supplies the
        // question text below.
        Comment comment = talkManager.getCommentWithAllStuff(content, commentId);

        ConfluenceUser user = userHelper.getRemoteUser();
        // Viewing the parameters needs only view permission. The edit and admin flags are returned
        // so the client can decide which controls to enable.
        if (!permissionManager.hasTalkViewPermission(user, comment, content)) {
            return Response.status(FORBIDDEN).build();
        }

        Permissions permissions = comment.getPermissions();
        PermissionsEntity permissionsEntity = entityHandler.getPermissionsEntity(permissions);
        // Reply 0 in the list is the opening question. Its text is returned as the comment text.
        Reply r = comment.getReplies().get(0);

        boolean canEditPermissions = permissionManager.hasTalkEditPermission(user, comment, content);
        boolean isAdmin = permissionManager.isConfluenceAdmin(user);
        CommentParamsEntity params = new CommentParamsEntity(
                commentId, r.getText(), comment.isDraft(), permissionsEntity, canEditPermissions, isAdmin,
                comment.getArchived()
        );
        return Response.ok().entity(entityMapper.mapEntity(params)).build();
    }

    @POST
    @Path("comment/insert")
    @Produces(APPLICATION_JSON)
    public Response insertComment(
            @FormParam("contentId") Long contentId,
            @FormParam("pageVersion") Integer pageVersion,
            @FormParam("elementId") Integer elementId,
            @FormParam("lineBreakId") Integer lineBreakId,
            @FormParam("prevText") String prevText,
            @FormParam("nextText") String nextText,
            @FormParam("reply-text") String replyText,
            @FormParam("color") String color,
            @FormParam("priority") Integer priority,
            @FormParam("viewableUsers") Set<String> viewableUsers,
            @FormParam("viewableGroups") Set<String> viewableGroups,
            @FormParam("suggestion") Boolean suggestion,
            @FormParam("numMatches") Integer numMatches,
            @FormParam("matchIndex") Integer matchIndex,
            @FormParam("lastFetchTime") Long lastFetchTime,
            @FormParam("type") Integer type,
            @FormParam("assignee") String assignee,
            @FormParam("originalSelection") String originalSelection)
            throws XhtmlException, XMLStreamException, SAXException, SelectionModificationException
    {
        AbstractPage latestContent = getContent(contentId);
        ConfluenceUser user = userHelper.getRemoteUser();
        // Creating any discussion, task or suggestion requires comment permission on the page.
        if (!permissionManager.hasPageCommentPermission(user, latestContent)) {
            return Response.status(FORBIDDEN).build();
        }

        ConfluenceUser assigneeUser = null;
        // The assignee is resolved by username before anything is saved, so an unknown name fails
        // fast with 400 and leaves no comment behind.
        if (assignee != null) {
            assigneeUser = userHelper.getUserByName(assignee);
            if (assigneeUser == null) {
                return Response.status(BAD_REQUEST).entity("assignee not exist").build();
            }
        }

        Reply reply = new Reply(1, getRemoteUserKey(), StringUtils.unEscapeHtmlEntities(replyText), suggestion,
                originalSelection);
        // The author is always added to the visibility list, so the creator can see a restricted
        // discussion.
        Permissions permissions = new Permissions(userHelper.getKeys(viewableUsers), viewableGroups);
        permissions = permissionService.getPermissionsWithAuthor(permissions, user, latestContent);

        // A null Draft makes this a published comment, unlike the draft endpoint.
        Comment comment = new Comment(null, null, permissions, suggestion);
        comment.setColor(color);
        comment.setPriority(priority);
        comment.setReplies(new ArrayList<>(singletonList(reply)));
        comment.setType(type);

        // The comment is stored before its anchor is placed in the page, because the insert needs
        // the comment id. The id is copied back onto the in-memory comment for the same reason.
        String commentId = talkManager.saveComment(latestContent, comment, reply);
        comment.setId(commentId);

        // A task record is created only for task types that have an assignee.
        if (EntityType.isTask(comment.getType()) && assigneeUser != null) {
            PageInfo pageInfo = new PageInfo(latestContent);
            taskService.create(commentId, pageInfo, assigneeUser.getKey().getStringValue());
        }

        String result = null;

        // A suggestion is placed by matching the original selection in the page text. Talk and
        // task types are placed by element id and the text around the selection.
        if (EntityType.SUGGESTION.getValue().equals(type)) {
            result = insertManager
                    .insertSuggestion(latestContent, comment, numMatches, matchIndex, lastFetchTime, originalSelection);
        } else if (EntityType.isTask(type) || EntityType.TALK.getValue().equals(type)) {
            result = insertManager.insertTalk(latestContent, pageVersion, elementId, lineBreakId, prevText, nextText,
                    comment
            );
            // If anchoring at elementId fails, it is retried once at elementId - 1. For example,
            // element 7 is tried, then 6. A null elementId would fail on unboxing here.
            if (!"success".equals(result)) {
                result = insertManager
                        .insertTalk(latestContent, pageVersion, elementId - 1, lineBreakId, prevText, nextText, comment
                        );
            }
        }

        // Any result other than "success", including null for an unrecognised type, deletes the
        // stored comment and returns the insert result as the 500 body.
        if (!"success".equals(result)) {
            talkManager.deleteComment(commentId);
            return Response.serverError().entity(result).build();
        }

        CommentEntity savedComment = entityHandler.handleComment(comment, user, latestContent, false);
        // The new comment is returned in the same shape as a comment load. Read-only mode and
        // tasks feature discovery are hard-coded to false.
        CommentsEntity entity = new CommentsEntity(
                talkLicenseManager.getLicenseAttributes(),
                new ArrayList<>(singletonList(savedComment)),
                getRemoteUserKey(),
                false,
                false
        );

        return Response.ok().entity(entityMapper.mapEntity(entity)).build();
    }

    @GET
    @Path("reply/preview")
    @Produces(APPLICATION_JSON)
    public Response getReplyPreview(
            @QueryParam("contentId") Long contentId,
            @QueryParam("reply-text") String replyText
    ) {
        // An empty Reply serves only as a carrier for the rendered HTML. Nothing is stored.
        ReplyEntity entity = new ReplyEntity(new Reply());
        // Wiki markup is converted in the context of the given page, so page-relative links
        // resolve against it.
        entity.setHtmlText(entityHandler.convertWikiToXHtml(getContent(contentId), replyText));
        return Response.ok().entity(entityMapper.mapEntity(entity)).build();
    }

    @GET
    @Path("settings")
    @Produces(APPLICATION_JSON)
    public Response getTalkSettings() {
        ConfluenceUser user = userHelper.getRemoteUser();
        // Combines per-user preferences with instance-wide licence and access-mode state into one
        // payload for the client.
        SettingsEntity entity = new SettingsEntity(
                settingsService.isViewEnabled(user),
                settingsService.isInsertEnabled(user),
                settingsService.shouldShowFD(user),
                settingsService.shouldShowFavFD(user),
                talkLicenseManager.isActive(),
                talkLicenseManager.isEvalExpiring(),
                accessModeCompatService.isReadOnlyAccessModeEnabled(),
                settingsService.shouldShowTasksInProfile(user)
        );

        return Response.ok().entity(entityMapper.mapEntity(entity)).build();
    }

    @POST
    @Path("settings/view")
    @Produces(APPLICATION_JSON)
    public Response setTalkViewSettings(@FormParam("value") String value) {
        // Boolean.valueOf yields true only for "true" in any letter case. A missing value or any
        // other string turns the setting off.
        settingsService.setView(userHelper.getRemoteUser(), Boolean.valueOf(value));
        return Response.ok().build();
    }

    @POST
    @Path("settings/insert")
    @Produces(APPLICATION_JSON)
    public Response setTalkInsertSettings(@FormParam("value") String value) {
        // Parsed the same way as the view setting: only "true", in any case, enables it.
        settingsService.setInsert(userHelper.getRemoteUser(), Boolean.valueOf(value));
        return Response.ok().build();
    }

    @POST
    @Path("settings/feature-discovery")
    @Produces(APPLICATION_JSON)
    public Response setFeatureDiscoveryVersion() {
        // Records the current feature discovery version for the user so the prompt is not shown
        // again.
        settingsService.saveFDVersion(userHelper.getRemoteUser());
        return Response.ok().build();
    }

    @POST
    @Path("settings/fav-fd")
    @Produces(APPLICATION_JSON)
    public Response setFavFD() {
        settingsService.saveFavFD(userHelper.getRemoteUser());
        return Response.ok().build();
    }

    @ReadOnlyAccessAllowed
    @POST
    @Path("settings/favorite-order")
    @Produces(APPLICATION_JSON)
    public Response setFavoriteSortOrder(@FormParam("order") String order) {
        // This write is allowed in read-only mode, unlike the other settings. The order string is
        // passed on without checks here.
        settingsService.setFavoriteSortOrder(userHelper.getRemoteUser(), order);
        return Response.ok().build();
    }

    @POST
    @Path("settings/disable-tasks-onboarding")
    @Produces(APPLICATION_JSON)
    public Response disableTasksFeatureDiscovery() {
        settingsService.disableTasksFeatureDiscovery(userHelper.getRemoteUser());
        return Response.ok().build();
    }

    @POST
    @Path("settings/disable-show-tasks-in-profile")
    @Produces(APPLICATION_JSON)
    public Response disableShowTasksInProfile() {
        settingsService.disableShowTasksInProfile(userHelper.getRemoteUser());
        return Response.ok().build();
    }

    @POST
    @Path("settings/favorite")
    @Produces(APPLICATION_JSON)
    public Response setFavorite(
            @FormParam("commentId") String commentId,
            @FormParam("contentId") Long contentId,
            @FormParam("favorite") Boolean favorite) {
        // Favourites are tied to the latest page version, so a favourite set from an old version
        // still points at the current page.
        AbstractPage page = pageManager.getAbstractPage(contentId).getLatestVersion();
        ConfluenceUser user = userHelper.getRemoteUser();
        Comment comment = talkManager.getComment(page, commentId);
        // Only view permission is required, since favouriting changes only the caller's own list.
        if (!permissionManager.hasTalkViewPermission(user, comment, page)) {
            return Response.status(FORBIDDEN).build();
        }
        // favorite is unboxed, so a missing form field fails here instead of being treated as
        // false.
        if (favorite) {
            Space space = page.getSpace();
            // Space name, page title and the comment's last-update time are stored with the
            // favourite, so a favourites list can be shown without loading each page.
            favoritesService.addFavorite(userHelper.getKey(user), commentId, contentId, space.getId(),
                    comment.getLastUpdate(), page.getTitle(), space.getName()
            );
        } else {
            favoritesService.removeFavorite(userHelper.getKey(user), commentId, contentId);
        }
        return Response.ok().build();
    }

    @ReadOnlyAccessAllowed
    @POST
    @Path("updates")
    @Produces(APPLICATION_JSON)
    public Response getLatestUpdates(
            @FormParam("contentIds") List<Long> contentIds,
            @FormParam("commentIds") List<String> commentsIds,
            @FormParam("replyIds") List<Integer> replyIds) {
        ConfluenceUser remoteUser = userHelper.getRemoteUser();
        List<ContentEntityObject> contents = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Integer> replyIdsToUpdate = new ArrayList<>();
        // The three request lists are parallel and indexed by commentsIds, so contentIds and
        // replyIds must be at least as long. An entry is kept only when the cached reply id is
        // greater than the one the client last saw.
        for (int i = 0; i < commentsIds.size(); i++) {
            Integer replyId = replyIds.get(i);
            // For example, if the client has reply 3 and the cache holds 5, the comment is
            // reloaded. If the cache holds 3 or less, it is skipped without loading the page.
            if (updateCache.get(commentsIds.get(i)) > replyId) {
                ContentEntityObject ceo = getContent(contentIds.get(i));
                Comment comment = talkManager.getComment(ceo, commentsIds.get(i));
                // A comment is added only after a view check, and the three result lists are
                // filled together so they stay aligned by index.
                if (permissionManager.hasTalkViewPermission(remoteUser, comment, ceo)) {
                    comments.add(comment);
                    replyIdsToUpdate.add(replyId);
                    contents.add(ceo);
                }
            }
        }
        List<CommentEntity> updates = new ArrayList<>();
        if (comments.isEmpty()) {
            // With nothing to report, the empty list is returned directly, without the entity
            // mapper.
            return Response.ok(updates).build();
        }
        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            ContentEntityObject content = contents.get(i);
            Integer replyId = replyIdsToUpdate.get(i);
            List<ReplyEntity> newReplies = new ArrayList<>();
            // Reply ids are fetched sequentially from the one after the client's last id up to the
            // reply count. With replyId 3 and 5 replies, ids 4 and 5 are loaded.
            for (int j = replyId + 1; j <= comment.getRepliesCount(); j++) {
                Reply reply = talkManager.getReplyById(content, comment.getId(), j);
                // Deleted replies are skipped, so a comment whose only new replies were deleted
                // adds no update.
                if (!reply.isDeleted()) {
                    newReplies.add(entityHandler.handleReply(comment, reply, remoteUser, content));
                }
            }
            if (!newReplies.isEmpty()) {
                String assigneeFullName = null;
                // Updated tasks carry the assignee's full name so the client can refresh the task
                // header along with the replies.
                if (EntityType.isTask(comment.getType())) {
                    Task task = taskService.get(comment.getId());
                    assigneeFullName = userHelper.getUser(task.getUserKey()).getFullName();
                }
                updates.add(
                        new CommentEntity(comment, newReplies, null, false,
                                permissionManager.hasPageEditPermission(remoteUser, content), assigneeFullName
                        )
                );
            }
        }
        return Response.ok().entity(entityMapper.mapEntity(updates)).build();
    }

    @POST
    @Path("comment/color")
    @Produces(APPLICATION_JSON)
    public Response setColor(
            @FormParam("commentId") String commentId,
            @FormParam("contentId") Long contentId,
            @FormParam("color") String color) {
        // Unlike setFavorite, this uses the page as returned without moving to its latest version.
        AbstractPage page = pageManager.getAbstractPage(contentId);
        ConfluenceUser user = userHelper.getRemoteUser();
        Comment c = talkManager.getComment(page, commentId);

        // Archived comments are refused with 403 here, whereas other edit endpoints answer 500
        // with "archived".
        if (permissionManager.hasTalkEditPermission(user, c, page) && !c.getArchived()) {
            c.setColor(color);
            // Only the colour column is written, through the comment service. The in-memory copy
            // is set first and then read back for the call.
            talkCommentService.updateColor(c.getId(), c.getColor());
            return Response.ok().build();
        }

        return Response.status(FORBIDDEN).build();
    }

    @POST
    @Path("comment/priority")
    @Produces(APPLICATION_JSON)
    public Response setPriority(
            @FormParam("commentId") String commentId,
            @FormParam("contentId") Long contentId,
            @FormParam("priority") Integer priority
    ) {
        AbstractPage page = pageManager.getAbstractPage(contentId);
        ConfluenceUser user = userHelper.getRemoteUser();
        Comment c = talkManager.getComment(page, commentId);

        // Same rule as setColor: talk edit permission and not archived, otherwise 403.
        if (permissionManager.hasTalkEditPermission(user, c, page) && !c.getArchived()) {
            // The caller's key is passed along with the new priority, so the change is tied to
            // that user.
            talkManager.setPriority(contentId, c, priority, userHelper.getKey(user));
            return Response.ok().build();
        }

        return Response.status(FORBIDDEN).build();
    }

    private List<CommentEntity> getCommentEntities(
            List<ContentEntityObject> contents,
            List<String> commentsIds,
            ConfluenceUser viewer
    ) {
        List<Comment> comments = new ArrayList<>();
        List<ContentEntityObject> commentContents = new ArrayList<>();
        // contents and commentsIds must be aligned by index and the id list at least as long. Each
        // visible comment is kept with its own page, so handleComments receives matching pairs.
        for (int i = 0; i < contents.size(); i++) {
            Comment comment = talkManager.getCommentWithAllStuff(contents.get(i), commentsIds.get(i));
            // Visibility is checked against the current remote user, while viewer is used only for
            // rendering. In this class both are the same request user.
            if (permissionManager.hasTalkViewPermission(userHelper.getRemoteUser(), comment, contents.get(i))) {
                comments.add(comment);
                commentContents.add(contents.get(i));
            }
        }
        return entityHandler.handleComments(comments, viewer, commentContents);
    }

    private List<ContentEntityObject> getContents(List<Long> contentIds) {
        // The result keeps the order of the ids, which getCommentEntities relies on to pair each
        // page with its comment id.
        return contentIds
                .stream()
                .map(this::getContent)
                .collect(Collectors.toList());
    }

    private AbstractPage getContent(Long contentId) {
        // Returns whatever version PageManager resolves for the id. Callers that need the newest
        // version call getLatestVersion themselves.
        return pageManager.getAbstractPage(contentId);
    }

    private String getRemoteUserKey() {
        // An anonymous or unresolved user becomes the empty string instead of null, so callers can
        // use equals and store keys without null checks.
        return org.apache.commons.lang3.StringUtils.defaultString(userHelper.getKey(userHelper.getRemoteUser()));
    }
}
