// Stand-in for Confluence's content store: spaces, pages, blog posts, comments, attachments and labels, with versions, in memory.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps spaces, content, old versions, attachment data and watches in memory only, so they are
 * lost when the process ends, unlike Confluence, which stores them in its database. Its five
 * manager interfaces share the same maps. Watches on whole spaces are never kept, so the
 * space-based notification lookups below find none.
 */
public class Contents implements PageManager, SpaceManager, NotificationManager, CommentManager, DraftManager {
    private final AtomicLong ids = new AtomicLong(65536);
    private final Map<String, Space> spaces = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Long, ContentEntityObject> byId = new ConcurrentHashMap<>();
    /** Historical versions by the id of their latest version, oldest first. */
    private final Map<Long, List<ContentEntityObject>> history = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> attachmentData = new ConcurrentHashMap<>();
    /** "user name|content id" of users watching content they made or changed. */
    private final Set<String> watches = ConcurrentHashMap.newKeySet();
    private final Users users;
    private final Permissions permissions;
    private final Events events;
    /** Told of each content created, saved, trashed or relabelled (the search index listens). */
    final List<java.util.function.Consumer<ContentEntityObject>> changeListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    public Contents(Users users, Permissions permissions, Events events) {
        this.users = users;
        this.permissions = permissions;
        this.events = events;
    }

    public synchronized Space createSpace(String key, String name, ConfluenceUser creator) {
        if (spaces.containsKey(key)) {
            throw new IllegalArgumentException("A space with key " + key + " already exists");
        }
        Space space = new Space(key);
        space.setId(ids.incrementAndGet());
        space.setName(name);
        space.setCreator(creator);
        space.setCreationDate(new Date());
        spaces.put(key, space);
        permissions.grantDefaults(space, creator);
        space.setHomePage(createPage(space, name + " Home", "", null, creator));
        return space;
    }

    /** Renames a space and tells the listeners, with a copy of the space as it was. */
    public void updateSpace(Space space, String name) {
        Space original = new Space(space.getKey());
        original.setId(space.getId());
        original.setName(space.getName());
        space.setName(name);
        events.publish(new com.atlassian.confluence.event.events.space.SpaceUpdateEvent(this, space, original));
    }

    public Page createPage(Space space, String title, String body, Page parent, ConfluenceUser creator) {
        Page page = new Page();
        page.setSpace(space);
        page.setTitle(title);
        page.setBodyAsString(body);
        if (parent != null) {
            page.setParent(parent);
            parent.getChildren().add(page);
        }
        return add(page, creator);
    }

    public BlogPost createBlogPost(Space space, String title, String body, ConfluenceUser creator) {
        BlogPost post = new BlogPost();
        post.setSpace(space);
        post.setTitle(title);
        post.setBodyAsString(body);
        return add(post, creator);
    }

    public Comment createComment(ContentEntityObject container, Comment parent, String body, ConfluenceUser creator) {
        Comment comment = new Comment();
        comment.setContainer(container);
        comment.setParent(parent);
        comment.setBodyAsString(body);
        container.getComments().add(comment);
        return add(comment, creator);
    }

    public Attachment addAttachment(ContentEntityObject container, String fileName, String mediaType, byte[] data,
                                    ConfluenceUser creator) {
        Attachment existing = container.getAttachmentNamed(fileName);
        if (existing != null) {
            Attachment previous = (Attachment) existing.clone();
            existing.setMediaType(mediaType);
            existing.setFileSize(data.length);
            attachmentData.put(existing.getId(), data);
            saveContentEntity(existing, previous, null);
            return existing;
        }
        Attachment attachment = new Attachment();
        attachment.setContainer(container);
        attachment.setFileName(fileName);
        attachment.setMediaType(mediaType);
        attachment.setFileSize(data.length);
        add(attachment, creator);
        attachmentData.put(attachment.getId(), data);
        container.getAttachments().add(attachment);
        return attachment;
    }

    public byte[] getAttachmentData(Attachment attachment) {
        return attachmentData.get(attachment.getId());
    }

    public void setAttachmentData(Attachment attachment, byte[] data) {
        attachment.setFileSize(data.length);
        attachmentData.put(attachment.getId(), data);
    }

    private <T extends ContentEntityObject> T add(T content, ConfluenceUser creator) {
        Date now = new Date();
        content.setId(ids.incrementAndGet());
        content.setCreator(creator);
        content.setLastModifier(creator);
        content.setCreationDate(now);
        content.setLastModificationDate(now);
        byId.put(content.getId(), content);
        watch(creator, content);
        changed(content);
        publish(content, null, null);
        return content;
    }

    /** Saves a changed title and body of content as a new version. */
    public void update(ContentEntityObject content, String title, String body, String versionComment) {
        ContentEntityObject previous = (ContentEntityObject) content.clone();
        if (title != null) {
            content.setTitle(title);
        }
        content.setBodyAsString(body);
        content.setVersionComment(versionComment);
        saveContentEntity(content, previous, null);
    }

    public void addLabel(ContentEntityObject content, Label label) {
        if (!content.getLabels().contains(label)) {
            content.getLabels().add(label);
            events.publish(new com.atlassian.confluence.event.events.label.LabelAddEvent(label, content));
            changed(content);
        }
    }

    public boolean removeLabel(ContentEntityObject content, Label label) {
        boolean removed = content.getLabels().remove(label);
        changed(content);
        return removed;
    }

    public void trash(ContentEntityObject content) {
        content.setContentStatus(ContentEntityObject.DELETED);
        if (content instanceof Comment) {
            ((Comment) content).getContainer().getComments().remove(content);
        } else if (content instanceof Attachment) {
            ((Attachment) content).getContainer().getAttachments().remove(content);
        } else if (content instanceof Page && ((Page) content).getParent() != null) {
            ((Page) content).getParent().getChildren().remove(content);
        }
        changed(content);
    }

    private void changed(ContentEntityObject content) {
        changeListeners.forEach(listener -> listener.accept(content));
    }

    public ContentEntityObject getById(long id) {
        return byId.get(id);
    }

    /** The latest versions of all content that is not deleted. */
    public List<ContentEntityObject> all() {
        List<ContentEntityObject> found = new ArrayList<>();
        for (ContentEntityObject content : byId.values()) {
            if (content.isLatestVersion() && !content.isDeleted()) {
                found.add(content);
            }
        }
        found.sort((a, b) -> Long.compare(a.getId(), b.getId()));
        return found;
    }

    public List<ContentEntityObject> versionsOf(ContentEntityObject content) {
        List<ContentEntityObject> versions = new ArrayList<>(history.getOrDefault(content.getId(), List.of()));
        versions.add(content);
        return versions;
    }

    public AbstractPage getAbstractPage(long id) {
        ContentEntityObject content = byId.get(id);
        return content instanceof AbstractPage ? (AbstractPage) content : null;
    }

    public Page findPage(String spaceKey, String title) {
        for (ContentEntityObject content : all()) {
            if (content instanceof Page && title.equals(content.getTitle())
                    && spaceKey.equals(((Page) content).getSpaceKey())) {
                return (Page) content;
            }
        }
        return null;
    }

    public AbstractPage getPageByVersion(AbstractPage page, int version) {
        for (ContentEntityObject v : versionsOf(page.getLatestVersion())) {
            if (v.getVersion() == version) {
                return (AbstractPage) v;
            }
        }
        return null;
    }

    /**
     * Saves content; when the copy made before the change is given, that copy becomes the previous
     * version and the content gets the next version number.
     */
    public synchronized void saveContentEntity(ContentEntityObject object, ContentEntityObject origObject, SaveContext saveContext) {
        if (object.getId() == 0) {
            add(object, AuthenticatedUserThreadLocal.get());
            return;
        }
        if (origObject != null && origObject != object) {
            origObject.setId(ids.incrementAndGet());
            origObject.setOriginalVersion(object);
            history.computeIfAbsent(object.getId(), k -> Collections.synchronizedList(new ArrayList<>())).add(origObject);
            byId.put(origObject.getId(), origObject);
            object.setVersion(origObject.getVersion() + 1);
        }
        object.setLastModificationDate(new Date());
        if (saveContext == null || saveContext.isUpdateLastModifier()) {
            object.setLastModifier(AuthenticatedUserThreadLocal.get());
        }
        watch(AuthenticatedUserThreadLocal.get(), object);
        changed(object);
        if (origObject != null && origObject != object) {
            publish(object, origObject, saveContext);
        }
    }

    /** Tells the listeners that a page, blog post or comment was created (no previous version) or updated, unless the save suppresses events. */
    private void publish(ContentEntityObject content, ContentEntityObject previous, SaveContext saveContext) {
        if (saveContext != null && saveContext.isSuppressEvents()) {
            return;
        }
        if (content instanceof Page) {
            events.publish(previous == null ? new com.atlassian.confluence.event.events.content.page.PageCreateEvent(this, (Page) content)
                    : new com.atlassian.confluence.event.events.content.page.PageUpdateEvent(this, (Page) content, (Page) previous));
        } else if (content instanceof BlogPost) {
            events.publish(previous == null ? new com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent(this, (BlogPost) content)
                    : new com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent(this, (BlogPost) content, (BlogPost) previous));
        } else if (content instanceof Comment) {
            events.publish(previous == null ? new com.atlassian.confluence.event.events.content.comment.CommentCreateEvent(this, (Comment) content)
                    : new com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent(this, (Comment) content, (Comment) previous));
        }
    }

    public List<AbstractPage> getAbstractPages(Iterable<Long> ids) {
        List<AbstractPage> pages = new ArrayList<>();
        for (Long id : ids) {
            AbstractPage page = id == null ? null : getAbstractPage(id);
            if (page != null) {
                pages.add(page);
            }
        }
        return pages;
    }

    public Page getPage(long id) {
        ContentEntityObject content = byId.get(id);
        return content instanceof Page ? (Page) content : null;
    }

    public Page getPage(String spaceKey, String title) {
        return spaceKey == null || title == null ? null : findPage(spaceKey, title);
    }

    public void removeContentEntity(ContentEntityObject content) {
        trash(content);
    }

    /** Saves content as it is: new content gets an id (and its parent's child list), changed content keeps its version. */
    public void saveContentEntity(ContentEntityObject object, SaveContext saveContext) {
        if (object.getId() == 0 && object instanceof Page && ((Page) object).getParent() != null) {
            ((Page) object).getParent().addChild((Page) object);
        }
        saveContentEntity(object, null, saveContext);
    }

    public <T extends ContentEntityObject> void saveNewVersion(T current, com.atlassian.confluence.core.Modification<T> modification,
                                                               SaveContext saveContext) {
        synchronized (this) {
            ContentEntityObject previous = (ContentEntityObject) current.clone();
            modification.modify(current);
            saveContentEntity(current, previous, saveContext);
        }
    }

    public List<Space> getAuthoredSpacesByUser(String username) {
        List<Space> authored = new ArrayList<>();
        for (Space space : getAllSpaces()) {
            if (space.getCreator() != null && space.getCreator().getName().equals(username)) {
                authored.add(space);
            }
        }
        return authored;
    }

    /** Users have no personal spaces here. */
    public Space getPersonalSpace(ConfluenceUser user) {
        // Confluence instead returns the user's personal space when one exists.
        return null;
    }

    public BlogPost getBlogPost(String spaceKey, String title, java.util.Calendar postingDay) {
        for (ContentEntityObject content : all()) {
            if (content instanceof BlogPost && content.getTitle().equals(title) && ((BlogPost) content).getSpaceKey().equals(spaceKey)
                    && (postingDay == null || sameDay(content.getCreationDate(), postingDay))) {
                return (BlogPost) content;
            }
        }
        return null;
    }

    private static boolean sameDay(Date date, java.util.Calendar day) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(java.util.Calendar.YEAR) == day.get(java.util.Calendar.YEAR)
                && calendar.get(java.util.Calendar.DAY_OF_YEAR) == day.get(java.util.Calendar.DAY_OF_YEAR);
    }

    public List<Page> getDescendants(Page page) {
        List<Page> found = new ArrayList<>();
        for (Page child : page.getSortedChildren()) {
            if (!child.isDeleted()) {
                found.add(child);
                found.addAll(getDescendants(child));
            }
        }
        return found;
    }

    public ContentEntityObject getPreviousVersion(ContentEntityObject content) {
        List<ContentEntityObject> versions = versionsOf(content.getLatestVersion());
        int index = versions.indexOf(content);
        return index > 0 ? versions.get(index - 1) : null;
    }

    public ContentEntityObject getNextVersion(ContentEntityObject content) {
        List<ContentEntityObject> versions = versionsOf(content.getLatestVersion());
        int index = versions.indexOf(content);
        return index >= 0 && index < versions.size() - 1 ? versions.get(index + 1) : null;
    }

    public Space getSpaceFromPageId(long pageId) {
        AbstractPage page = getAbstractPage(pageId);
        return page == null ? null : page.getSpace();
    }

    public List<VersionHistorySummary> getVersionHistorySummaries(ContentEntityObject ceo) {
        List<VersionHistorySummary> summaries = new ArrayList<>();
        for (ContentEntityObject version : versionsOf(ceo.getLatestVersion())) {
            summaries.add(0, new VersionHistorySummary(version));
        }
        return summaries;
    }

    public void saveNewVersion(Comment current, Modification<Comment> modification, SaveContext saveContext) {
        saveNewVersion((ContentEntityObject) current, content -> modification.modify((Comment) content), saveContext);
    }

    /** Drafts are content of their own kind; the stand-in makes none unless asked. */
    public Draft getDraft(long id) {
        ContentEntityObject content = byId.get(id);
        return content instanceof Draft ? (Draft) content : null;
    }

    public Space getSpace(String spaceKey) {
        return spaceKey == null ? null : spaces.get(spaceKey);
    }

    public List<Space> getAllSpaces() {
        synchronized (spaces) {
            return new ArrayList<>(spaces.values());
        }
    }

    /** Users watch what they make or change, as their "watch my own content" preference asks. */
    private void watch(User user, ContentEntityObject content) {
        if (user != null && content instanceof AbstractPage && users.getConfluenceUserPreferences(user).isWatchingOwnContent()) {
            watches.add(user.getName() + "|" + content.getId());
        }
    }

    public Notification getNotificationByUserAndPage(User user, AbstractPage page) {
        return user != null && page != null && watches.contains(user.getName() + "|" + page.getId())
                ? new Notification(users.getUserByName(user.getName()), page, page.getSpace(), null) : null;
    }

    public Notification getNotificationByUserAndSpaceAndType(User user, Space space, ContentTypeEnum type) {
        // Always null, even where a user watches the space, unlike Confluence, which returns that
        // user's watch on the space for the given content type.
        return null;
    }

    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        List<Notification> found = new ArrayList<>();
        for (String watch : watches) {
            String[] userAndContent = watch.split("\\|");
            if (userAndContent[1].equals(String.valueOf(content.getId()))) {
                found.add(new Notification(users.getUserByName(userAndContent[0]), content,
                        content instanceof AbstractPage ? ((AbstractPage) content).getSpace() : null, null));
            }
        }
        return found;
    }

    /** Nobody watches whole spaces here. */
    public List<Notification> getNotificationsBySpaceAndType(Space space, ContentTypeEnum type) {
        return new ArrayList<>();
    }

    public boolean isUserWatchingPageOrSpace(User user, Space space, AbstractPage page) {
        // The space argument is ignored and only a watch on the page counts, unlike Confluence,
        // where a watch on the whole space also makes this true.
        return getNotificationByUserAndPage(user, page) != null;
    }

    public Notification addContentNotification(User user, ContentEntityObject content) {
        watches.add(user.getName() + "|" + content.getId());
        return new Notification(users.getUserByName(user.getName()), content,
                content instanceof AbstractPage ? ((AbstractPage) content).getSpace() : null, null);
    }
}
