/*
 * Turns stored talk comments, replies and view permissions into REST entity objects, filling in
 * user display details, viewer-formatted dates, rendered HTML and edit rights. handleComments
 * pairs each comment with its content and passes it to handleComment. handleComment builds every
 * reply through handleReply, then adds the page-edit flag, the task assignee name and the talk
 * permission entity. handleReply resolves the author, formats the timestamp and renders the text
 * through convertWikiToXHtml. getPermissionsEntity turns viewer user keys and group names into
 * entries whose links start with the global base URL.
 */
package com.norvonex.confluence.talk.entity;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.WikiStyleRenderer;
import com.norvonex.confluence.talk.ao.dao.TaskDao;
import com.norvonex.confluence.talk.ao.entity.TaskEntity;
import com.norvonex.confluence.talk.entity.rest.CommentEntity;
import com.norvonex.confluence.talk.entity.rest.PermissionGroupEntity;
import com.norvonex.confluence.talk.entity.rest.PermissionUserEntity;
import com.norvonex.confluence.talk.entity.rest.PermissionsEntity;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;
import com.norvonex.confluence.talk.entity.rest.ReplyUserInfoEntity;
import com.norvonex.confluence.talk.entity.rest.UserPermissionsEntity;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Component;

@Component
public class EntityHandler {
    /**
     * All collaborators are set once in the constructor and only read afterwards, so the handler
     * keeps no per-request state.
     */
    private WikiStyleRenderer wikiStyleRenderer;
    private TalkPermissionManager talkPermissionManager;
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;
    private TalkUserHelper userHelper;
    private SettingsManager settingsManager;
    private XhtmlContent xhtmlContent;
    private TaskDao taskDao;


    public EntityHandler(WikiStyleRenderer wikiStyleRenderer,
                         TalkPermissionManager talkPermissionManager,
                         FormatSettingsManager formatSettingsManager,
                         LocaleManager localeManager,
                         TalkUserHelper userHelper,
                         SettingsManager settingsManager,
                         XhtmlContent xhtmlContent,
                         TaskDao taskDao) {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.talkPermissionManager = talkPermissionManager;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.userHelper = userHelper;
        this.settingsManager = settingsManager;
        this.xhtmlContent = xhtmlContent;
        this.taskDao = taskDao;
    }

    /**
     * One talk-edit check supplies both constructor arguments, so the two flags in the result
     * always match.
     */
    public UserPermissionsEntity getUserPermissionsEntity(ConfluenceUser user, Comment comment, ContentEntityObject content) {
        boolean hasEditPermission = talkPermissionManager.hasTalkEditPermission(user, comment, content);
        return new UserPermissionsEntity(hasEditPermission, hasEditPermission);
    }

    public PermissionsEntity getPermissionsEntity(Permissions permissions) {
        List<PermissionUserEntity> users = new ArrayList<>();
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        for (String userKey : permissions.getViewableUsers()) {
            ConfluenceUser user = userHelper.getUser(userKey);
            // Profile links are built as baseUrl + "/display/~" + username; a user key with no
            // user is skipped.
            if (user == null) {
                continue;
            }
            String userLink = baseUrl + "/display/~" + user.getName();
            String thumbnailLink = userHelper.getUserProfilePicture(user).getUriReference();
            users.add(new PermissionUserEntity(user.getName(), user.getFullName(), userLink, thumbnailLink));
        }

        List<PermissionGroupEntity> groups = new ArrayList<>();
        for (String group : permissions.getViewableGroups()) {
            // Every group gets the same avatar link, the base URL followed by the 48-pixel group
            // icon path.
            groups.add(new PermissionGroupEntity(group, baseUrl  + "/images/icons/avatar_group_48.png"));
        }

        return new PermissionsEntity(users, groups);
    }

    /**
     * comments and contents are parallel lists: the content at index i goes with the comment at
     * index i, so contents must be at least as long as comments. favorite is true when the
     * viewer's key is in the comment's watchers.
     */
    public List<CommentEntity> handleComments(List<Comment> comments, ConfluenceUser viewer, List<ContentEntityObject> contents) {
        List<CommentEntity> restComments = new ArrayList<>();
        String userKey = userHelper.getKey(viewer);
        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            boolean favorite = comment.getWatchers().contains(userKey);
            restComments.add(handleComment(comments.get(i), viewer, contents.get(i), favorite));
        }
        return restComments;
    }

    /**
     * Builds one reply entity from the reply, its thread comment, the viewer and the page, which
     * supplies the rendering context.
     */
    public ReplyEntity handleReply(Comment comment, Reply reply, ConfluenceUser viewer, ContentEntityObject ceo) {
        ReplyEntity restReply = new ReplyEntity(reply);

        ConfluenceUser user = userHelper.getUser(reply.getUserKey());
        String pictureProfilePath = userHelper.getUserProfilePicture(user).getUriReference();

        // Author name choice: a resolved user gives its full name and username. An unresolved
        // non-empty key such as "abc" is shown as the full name, with an empty username. An empty
        // key, or reply id 1 with key "none", shows "Anonymous".
        String userName = "";
        String userFullName;
        if (user != null) {
            userFullName = user.getFullName();
            userName = user.getName();
        } else if (!reply.getUserKey().isEmpty() && !(reply.getId() == 1 && reply.getUserKey().equals("none"))) {
            userFullName = reply.getUserKey();
        } else {
            userFullName = "Anonymous";
        }

        // A resolved user's key is read back through userHelper. Otherwise the raw stored key is
        // sent, which may be "".
        String key = user != null ? userHelper.getKey(user) : reply.getUserKey();
        ReplyUserInfoEntity userInfo = new ReplyUserInfoEntity(userFullName, pictureProfilePath, key, userName);

        restReply.setUserInfo(userInfo);

        // Date formatting needs the viewer's preferences, so with no viewer the date-time field is
        // left unset.
        if (viewer != null)
            restReply.setDateTime(formatDate(viewer, reply.getTimestamp()));

        // Suggestion text is HTML-escaped and so appears literally. All other text is rendered as
        // wiki markup in the page's context.
        restReply.setHtmlText(reply.isSuggestion() ? StringEscapeUtils.escapeHtml4(reply.getText()) : convertWikiToXHtml(ceo, reply.getText()));
        restReply.setHasEditPermission(talkPermissionManager.hasReplyEditPermission(viewer, comment, reply, ceo));
        restReply.setSuggestion(reply.isSuggestion());
        return restReply;
    }

    /**
     * Replies are converted first. Then the page-edit right, the optional task assignee and the
     * talk permissions are attached to the comment entity.
     */
    public CommentEntity handleComment(Comment comment, ConfluenceUser viewer, ContentEntityObject content, Boolean favorite) {
        List<ReplyEntity> restReplies = new ArrayList<>();
        for (Reply reply : comment.getReplies()) {
            restReplies.add(handleReply(comment, reply, viewer, content));
        }
        boolean canEditPage = talkPermissionManager.hasPageEditPermission(viewer, content);
        String assigneeFullName = null;
        if(EntityType.isTask(comment.getType())){
            TaskEntity taskEntity = taskDao.get(comment.getId());
            // Only task comments look up an assignee; a task with no TaskEntity row or an unknown
            // assignee key leaves the assignee name null.
            ConfluenceUser assignee = taskEntity != null && taskEntity.getUserKey() != null ? userHelper.getUser(taskEntity.getUserKey()) : null;
            assigneeFullName = assignee != null ? assignee.getFullName() : null;
        }
        return new CommentEntity(comment, restReplies, getUserPermissionsEntity(viewer, comment, content), favorite, canEditPage, assigneeFullName);
    }

    /**
     * A null content returns the wiki text unchanged, with no rendering. Otherwise the text is
     * rendered with a conversion context flagged as a talk comment. A second property on that
     * context suppresses a translation transformer.
     */
    public String convertWikiToXHtml(ContentEntityObject content, String wikiText) {
        if (content == null) {
            return wikiText;
        }
        try {
            DefaultConversionContext context = new DefaultConversionContext(content.toPageContext());
            context.setProperty("talk-comment", true);
            context.setProperty("com.k15t.scroll.scroll-translations:suppress-translation-transformer", true);
            return xhtmlContent.convertWikiToView(wikiText, context, new ArrayList<>());
        } catch (Exception e) {
            // If the XHTML conversion throws any exception, rendering falls back to the older
            // wiki-style renderer with the same page context.
            return wikiStyleRenderer.convertWikiToXHtml(content.toPageContext(), wikiText);
        }
    }

    /**
     * timeStamp is in epoch milliseconds and is unboxed, so a null value fails. The pattern comes
     * from the user's preferences together with the global format and locale managers.
     */
    public String formatDate(ConfluenceUser user, Long timeStamp) {
        ConfluenceUserPreferences userPreferences = userHelper.getConfluenceUserPreferences(user);
        DateFormatter dateFormatter = userPreferences.getDateFormatter(formatSettingsManager, localeManager);
        return dateFormatter.formatDateTime(new Date(timeStamp));
    }

}
