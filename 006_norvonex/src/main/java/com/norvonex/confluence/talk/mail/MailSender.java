/*
 * Builds HTML notification mails for talk comments and queues them for delivery. There are three
 * kinds: a batched digest of new replies, a mail about one reply listing the users in a key set as
 * "likers", and a priority-change mail. Each send fills a Velocity context, picks a sender and
 * attaches avatars and icons as related body parts whose names the template looks up through maps
 * in the context. It then renders the item at once and adds it to the "mail" queue.
 * addActionsAndLinks holds the link and icon rules shared by all three, and getMailSender falls
 * back to a site-titled placeholder user.
 */
package com.norvonex.confluence.talk.mail;

import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.core.PluginDataSourceFactory;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.template.PreRenderedMailNotificationQueueItem;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.EntityHandler;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.entity.notification.BatchedNotification;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;
import com.norvonex.confluence.talk.entity.rest.ReplyUserInfoEntity;
import com.norvonex.confluence.talk.manager.TalkUserHelper;
import com.norvonex.confluence.talk.notification.TalkPriorityChangeNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;

import org.springframework.stereotype.Component;

@Component
public class MailSender {

    /**
     * Keys under which values go into the Velocity context; the templates read them by these exact
     * strings, so changing a value means changing every template that uses it.
     */
    private static final String AVATARS = "avatars";
    private static final String PRIORITIES = "priorities";
    private static final String LINKS = "links";
    private static final String COMMENT_ID = "commentId";
    private static final String PAGE = "page";
    private static final String HAS_PERMISSIONS = "hasPermissions";
    private static final String I18N = "i18n";
    private static final String USER = "user";
    private static final String NOTIFICATIONS = "notifications";
    private static final String REPLIES_COUNT = "repliesCount";
    private static final String PRIORITY = "priority";
    private static final String REPLY_ENTITY = "replyEntity";
    private static final String REPLY_USER = "replyUser";
    private static final String OLD_PRIORITY = "oldPriority";
    private static final String EDITOR = "editor";
    private static final String EDITOR_KEY = "editorKey";
    private static final String EDITED_TIME = "editedTime";
    private static final String RELATIVE_PAGE_URL = "relativePageUrl";

    private MultiQueueTaskManager taskManager;
    private I18NBeanFactory i18NBeanFactory;
    private LocaleManager localeManager;
    private TalkUserHelper userHelper;
    private DataSourceFactory dataSourceFactory;
    private EntityHandler entityHandler;
    private PageManager pageManager;
    private SettingsManager settingsManager;

    public MailSender(MultiQueueTaskManager taskManager, I18NBeanFactory i18NBeanFactory, LocaleManager localeManager,
                      TalkUserHelper userHelper, EntityHandler entityHandler, PageManager pageManager,
                      SettingsManager settingsManager) {
        this.taskManager = taskManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.localeManager = localeManager;
        this.userHelper = userHelper;
        this.entityHandler = entityHandler;
        // Unlike the other collaborators, the data source factory is fetched from the container by
        // bean name instead of being passed to the constructor.
        this.dataSourceFactory = (DataSourceFactory) ContainerManager.getComponent("dataSourceFactory");
        this.pageManager = pageManager;
        this.settingsManager = settingsManager;
    }

    /**
     * Digest mail for one recipient covering several comments on one page; each
     * BatchedNotification contributes its new replies, an optional previous reply for context, and
     * its comment's links and priority icon.
     */
    public void send(ConfluenceUser recipient, AbstractPage page, List<BatchedNotification> notifications) {

        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put(USER, recipient);
        context.put(PAGE, page);
        context.put(NOTIFICATIONS, notifications);
        context.put(I18N, i18NBeanFactory.getI18NBean(localeManager.getLocale(recipient)));
        context.put(RELATIVE_PAGE_URL, getRelativePageUrl(page));

        // The set only serves to choose the sender: replies by one person give that person,
        // replies by two or more give the site-titled placeholder.
        Set<ConfluenceUser> authors = new HashSet<ConfluenceUser>();
        for (BatchedNotification notification : notifications) {
            for (ReplyEntity replyEntity : notification.getRepliesToSend()) {
                // Only replies to send are counted as authors; the previous reply's author does
                // not affect who the mail appears to come from.
                authors.add(userHelper.getUser(replyEntity.getUserInfo().getKey()));
            }
        }
        User author = getMailSender(authors);

        final PreRenderedMailNotificationQueueItem.Builder builder = PreRenderedMailNotificationQueueItem
                .with(recipient, "talk-mail-template.vm", getSubject(page))
                .andSender(author);
        // getMailSender never returns null for the placeholder, so author is null only if the one
        // collected author is itself null; then no Reply-To is set.
        if (author != null) {
            // Only a real single author supplies a Reply-To here; the site-titled placeholder is
            // never set as author in this branch unless it is non-null, and its email is the empty
            // string.
            builder.andReplyTo(author.getEmail());
        }

        // Counts only new replies: two notifications with 2 and 3 replies to send, each also
        // having a previous reply, give repliesCount 5.
        int repliesCount = 0;
        Map<String, String> avatars = new HashMap<String, String>(); // key to mailName
        Map<Integer, String> priorities = new HashMap<Integer, String>(); // priority to mailName
        Map<String, MailSimpleLink> links = new HashMap<String, MailSimpleLink>();

        for (BatchedNotification notification : notifications) {
            // A copy is made so that appending the previous reply does not modify the
            // notification's own list.
            List<ReplyEntity> allReplyEntities = new ArrayList<ReplyEntity>(notification.getRepliesToSend());
            repliesCount = repliesCount + allReplyEntities.size();
            // The previous reply is appended after counting, so it contributes an avatar but not
            // to repliesCount.
            if (notification.getPrevReply() != null) {
                allReplyEntities.add(notification.getPrevReply());
            }
            for (ReplyEntity replyEntity : allReplyEntities) {
                String userKey = replyEntity.getUserInfo().getKey();
                // Avatars are keyed by user key, so a user who wrote replies in several
                // notifications is attached only once.
                if (!avatars.containsKey(userKey)) {
                    DataSource avatar = dataSourceFactory.getAvatar(userHelper.getUser(userKey));
                    avatars.put(userKey, avatar.getName());
                    builder.andRelatedBodyPart(avatar);
                }
            }
            // Called per comment; links are keyed by comment id plus a suffix, so several comments
            // in one digest do not overwrite each other's links.
            addActionsAndLinks(recipient, notification.getComment(), page, context, links, builder);
            // One icon per distinct priority value: comments with priorities 2, 2 and 3 attach
            // "priority-2" and "priority-3" once each.
            if (!priorities.containsKey(notification.getComment().getPriority())) {
                DataSource priority = getAddonIcon("priority-" + notification.getComment().getPriority());
                priorities.put(notification.getComment().getPriority(), priority.getName());
                builder.andRelatedBodyPart(priority);
            }
        }

        // The maps are put in only after the loop because every notification adds to them.
        context.put(AVATARS, avatars);
        context.put(PRIORITIES, priorities);
        context.put(LINKS, links);
        context.put(REPLIES_COUNT, repliesCount);

        builder.andContext(context);
        PreRenderedMailNotificationQueueItem item = builder.build();
        // The item is rendered before it is queued, so the context is evaluated now rather than
        // when the queue is processed.
        item.render();
        taskManager.addTask("mail", item);
    }

    /**
     * Mail about a single reply, showing the users behind userKeys as likers next to the reply as
     * the recipient would see it.
     */
    public void send(ConfluenceUser recipient, Reply reply, Set<String> userKeys,
                     Comment comment, AbstractPage page) {
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put(COMMENT_ID, comment.getId());
        context.put(HAS_PERMISSIONS, comment.hasPermissions());
        context.put(PRIORITY, comment.getPriority());
        context.put(PAGE, page);
        context.put(REPLY_ENTITY, entityHandler.handleReply(comment, reply, recipient, page));
        context.put(I18N, i18NBeanFactory.getI18NBean(localeManager.getLocale(recipient)));
        context.put(RELATIVE_PAGE_URL, getRelativePageUrl(page));

        Set<ConfluenceUser> authors = userHelper.getUsers(userKeys);

        // Exactly one key resolving to one user makes that user the sender; otherwise the
        // site-titled placeholder is used.
        User author = getMailSender(authors);
        final PreRenderedMailNotificationQueueItem.Builder builder = PreRenderedMailNotificationQueueItem
                .with(recipient, "reply-like-template.vm", getSubject(page))
                .andSender(author);
        if (author != null) {
            builder.andReplyTo(author.getEmail());
        }

        Map<String, String> avatars = new HashMap<String, String>(); // key to mailName
        List<ReplyUserInfoEntity> likers = new ArrayList<ReplyUserInfoEntity>(); // likes
        // The recipient's avatar is attached as well; if the recipient is also among the authors,
        // the map entry for that key is replaced by the later attachment name, while both parts
        // stay attached.
        DataSource recipientAvatar = dataSourceFactory.getAvatar(recipient);
        avatars.put(userHelper.getKey(recipient), recipientAvatar.getName());
        builder.andRelatedBodyPart(recipientAvatar);
        // Each resolved user becomes both a liker entry and an avatar part; the list follows the
        // iteration order of the set returned by getUsers.
        for (ConfluenceUser user : authors) {
            String key = userHelper.getKey(user);
            likers.add(toUserInfo(key, user));
            DataSource avatar = dataSourceFactory.getAvatar(user);
            avatars.put(key, avatar.getName());
            builder.andRelatedBodyPart(avatar);
        }
        context.put(AVATARS, avatars);
        context.put("likers", likers);

        Map<String, MailSimpleLink> links = new HashMap<String, MailSimpleLink>();
        addActionsAndLinks(recipient, comment, page, context, links, builder);
        context.put(LINKS, links);

        builder.andContext(context);
        PreRenderedMailNotificationQueueItem item = builder.build();
        item.render();
        taskManager.addTask("mail", item);
    }


    /**
     * Mail telling the recipient that editor changed the comment's priority; it shows the
     * comment's first reply and the new priority icon.
     */
    public void send(ConfluenceUser recipient, TalkPriorityChangeNotification notification,
                     ConfluenceUser editor, Comment comment, AbstractPage page) {
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put(COMMENT_ID, comment.getId());
        context.put(HAS_PERMISSIONS, comment.hasPermissions());
        context.put(PAGE, page);
        context.put(OLD_PRIORITY, notification.getOldPriority());
        context.put(PRIORITY, notification.getNewPriority());
        context.put(EDITOR, editor);
        context.put(EDITOR_KEY, userHelper.getKey(editor));
        context.put(EDITED_TIME, entityHandler.formatDate(recipient, notification.getTime()));
        // The comment's first reply is shown, so the comment must have at least one reply; get(0)
        // throws on an empty list.
        context.put(REPLY_ENTITY, entityHandler.handleReply(comment, comment.getReplies().get(0), recipient, page));
        context.put(I18N, i18NBeanFactory.getI18NBean(localeManager.getLocale(recipient)));
        context.put(RELATIVE_PAGE_URL, getRelativePageUrl(page));

        final PreRenderedMailNotificationQueueItem.Builder builder = PreRenderedMailNotificationQueueItem
                .with(recipient, "talk-priority-template.vm", getSubject(page))
                .andSender(editor);
        if (editor != null) {
            builder.andReplyTo(editor.getEmail());
        }

        Map<String, String> avatars = new HashMap<String, String>(); // key to mailName
        DataSource editorAvatar = dataSourceFactory.getAvatar(editor);
        avatars.put(userHelper.getKey(editor), editorAvatar.getName());
        builder.andRelatedBodyPart(editorAvatar);

        // The author of the first reply gets an avatar keyed by the reply's own user key, the same
        // key the template uses to find it.
        ConfluenceUser replyUser = userHelper.getUser(comment.getReplies().get(0).getUserKey());
        DataSource avatar = dataSourceFactory.getAvatar(replyUser);
        avatars.put(comment.getReplies().get(0).getUserKey(), avatar.getName());
        builder.andRelatedBodyPart(avatar);

        Map<Integer, String> priorities = new HashMap<Integer, String>(); // priority to mailName
        // Only the new priority's icon is attached; the old priority reaches the template as a
        // plain value.
        DataSource priority = getAddonIcon("priority-" + notification.getNewPriority());
        priorities.put(notification.getNewPriority(), priority.getName());
        builder.andRelatedBodyPart(priority);

        context.put(AVATARS, avatars);
        context.put(PRIORITIES, priorities);
        context.put(REPLY_USER, replyUser);

        Map<String, MailSimpleLink> links = new HashMap<String, MailSimpleLink>();
        addActionsAndLinks(recipient, comment, page, context, links, builder);
        context.put(LINKS, links);

        builder.andContext(context);
        PreRenderedMailNotificationQueueItem item = builder.build();
        item.render();
        taskManager.addTask("mail", item);
    }

    /**
     * Attaches the icons and fills the links for one comment, choosing them by permissions,
     * resolved, archived and whether the recipient watches the comment; every link key starts with
     * the comment id.
     */
    private void addActionsAndLinks(ConfluenceUser recipient, Comment comment, AbstractPage page,
                                    Map<String, Object> context, Map<String, MailSimpleLink> links,
                                    PreRenderedMailNotificationQueueItem.Builder builder) {
        String id = comment.getId();
        // The view icon and the optional lock and reply icons use fixed part names, so repeated
        // calls within one digest attach them again under the same name.
        builder.andRelatedBodyPart(dataSourceFactory.getServletContainerResource(
                "/images/icons/contenttypes/page_16.png",
                "email-view.png"));
        if (comment.hasPermissions()) {
            builder.andRelatedBodyPart(dataSourceFactory.getServletContainerResource(
                    "/images/icons/lock_16_grey.png",
                    "lock.png"));
        }
        // Open comments get a view-online link, a reply link unless archived, and an add-favorite
        // link if not yet watched.
        if (!comment.getResolved()) {
            if (!comment.getArchived()) {
                builder.andRelatedBodyPart(dataSourceFactory.getServletContainerResource(
                        "/images/icons/contenttypes/comment_16.png",
                        "email-reply.png"));
                links.put(id + "replyLink", new MailSimpleLink(
                        "comment.reply",
                        page.getUrlPath() + "#link-" + comment.getId() + "-reply"));
            }
            links.put(id + "viewLink", new MailSimpleLink(
                    "email.notification.view.online",
                    page.getUrlPath() + "#link-" + comment.getId()));
            if (!comment.getWatchers().contains(userHelper.getKey(recipient))) {
                builder.andRelatedBodyPart(dataSourceFactory.getServletContainerResource(
                        "/images/icons/fav_off_16.png",
                        id + "email-favorite.png"));
                links.put(id + "favoriteLink", new MailSimpleLink(
                        "gd.mail.favorite",
                        "/users/favorite-talks.action?commentId=" + comment.getId() + "&contentId=" +
                                page.getId() + "&favorite=true#link-" + comment.getId()));
            }
        } else {
            // Resolved comments link to the page version given by getPageHistoryId instead of the
            // live page, and offer no reply link.
            AbstractPage pageHistory = pageManager.getAbstractPage(comment.getPageHistoryId());
            links.put(id + "viewLink", new MailSimpleLink(
                    "gd.mail.history",
                    pageHistory.getUrlPath() + "#link-" + comment.getId()));
        }
        // Watching always yields the remove-favorite link, whether resolved or not; a resolved
        // comment the recipient does not watch gets no favorite link at all.
        if (comment.getWatchers().contains(userHelper.getKey(recipient))) {
            builder.andRelatedBodyPart(dataSourceFactory.getServletContainerResource(
                    "/images/icons/star_grey.gif",
                    id + "email-favorite.png"));
            links.put(id + "favoriteLink", new MailSimpleLink(
                    "gd.mail.favorite.remove",
                    "/users/favorite-talks.action?commentId=" + comment.getId() + "&contentId=" +
                            page.getId() + "&favorite=false#link-" + comment.getId()));
        }
        // Depends only on the page, so each call for the same page puts an equal list under the
        // same key.
        context.put("leftFooterLinks", getLeftFooterLinks(page));
    }

    /**
     * Display name falls back from full name to the key, then to "Anonymous": a null user with key
     * "abc" shows "abc", a null user with key "" shows "Anonymous".
     */
    private ReplyUserInfoEntity toUserInfo(String key, ConfluenceUser user) {
        return new ReplyUserInfoEntity(
                user != null ? user.getFullName() : (key != null && !key.isEmpty() ? key : "Anonymous"),
                userHelper.getUserAvatarUrl(user),
                key, "");

    }

    /**
     * Two fixed footer links as relative paths: stop watching this page by id, and the mail
     * settings page.
     */
    private List<MailSimpleLink> getLeftFooterLinks(AbstractPage page) {
        return Arrays.asList(
                new MailSimpleLink(
                        "email.notification.watches.stop.page",
                        "/users/removepagenotification.action?pageId=" + page.getId()),
                new MailSimpleLink(
                        "email.notification.manage.notifications",
                        "/users/editmyemailsettings.action")
        );
    }

    /**
     * Looks the icon up by name in the "talk-mail-resources" module of this plugin; both get()
     * calls expect a value to be present.
     */
    private DataSource getAddonIcon(String name) {
        PluginDataSourceFactory factory = (PluginDataSourceFactory) dataSourceFactory.createForPlugin(
                "com.norvonex.confluence.talk.confluence-talk-plugin").get();
        return (DataSource) factory.getResourceFromModuleByName("talk-mail-resources",
                name).get();
    }

    /**
     * Exactly one author gives that author; zero or two and more give a placeholder named after
     * the site title.
     */
    private User getMailSender(Collection<ConfluenceUser> authors) {
        return authors.size() == 1 ? authors.iterator().next() : new MailSenderUser(
                settingsManager.getGlobalSettings().getSiteTitle());
    }

    /**
     * Minimal User carrying only a display name; its email is the empty string and its name is
     * null.
     */
    private static class MailSenderUser implements User {
        private final String fullName;

        public MailSenderUser(String fullName) {
            this.fullName = fullName;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public String getEmail() {
            return "";
        }

        @Override
        public String getName() {
            return null;
        }
    }

    /**
     * Example: space titled "Docs" and page "Home" give "[talk] Docs > Home"; the page must have a
     * space here.
     */
    private String getSubject(AbstractPage page) {
        return "[talk] " + page.getSpace().getDisplayTitle() + " > " + page.getTitle();
    }

    /**
     * Example: pageId 42 gives "/pages/viewpage.action?pageId=42".
     */
    private String getRelativePageUrl(AbstractPage page) {
        return "/pages/viewpage.action?pageId=" + page.getId();
    }

}
