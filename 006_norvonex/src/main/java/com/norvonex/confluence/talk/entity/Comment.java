/*
 * A serializable view of one comment, built either from a stored TalkComment row or from plain
 * values. When built from a row, only id, last update and type are copied at once. The other
 * fields stay null, and each getter loads its group from the row on first use; one loader may fill
 * several fields. init runs every loader up front. Without a row the loaders do nothing, so the
 * getters return whatever the constructors or setters stored.
 */
package com.norvonex.confluence.talk.entity;

import com.norvonex.confluence.talk.ao.entity.TalkComment;
import com.norvonex.confluence.talk.ao.entity.TalkCommentDraft;
import com.norvonex.confluence.talk.ao.entity.TalkCommentResolution;
import com.norvonex.confluence.talk.ao.entity.TalkFavorites;
import com.norvonex.confluence.talk.ao.entity.TalkReply;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("Duplicates")
@XmlRootElement(name = "comment")
public class Comment {
    /**
     * Priority levels are plain integers. LOW_PRIORITY is also the default for new comments and
     * for rows with no stored priority.
     */
    public static Integer LOW_PRIORITY = 10;
    public static Integer MEDIUM_PRIORITY = 20;
    public static Integer HIGH_PRIORITY = 30;

    @XmlElement(name = "id")
    private String id;
    @XmlElement(name = "lastUpdate")
    private Long lastUpdate;
    @XmlElement(name = "repliesCount")
    private Integer repliesCount;
    @XmlElement(name = "resolved")
    private Boolean resolved;
    @XmlElement(name = "archived")
    private Boolean archived;
    @XmlElement(name = "draft")
    private Draft draft;
    @XmlElement(name = "permissions")
    private Permissions permissions;
    @XmlElement(name = "watchers")
    private List<String> watchers;
    @XmlElement(name = "color")
    private String color;
    @XmlElement(name = "pageHistoryId")
    private Long pageHistoryId;
    @XmlElement(name = "priority")
    private Integer priority;
    @XmlElement(name = "resolvedPageId")
    private Long resolvedPageId;
    @XmlElement(name = "resolvedInEditor")
    private Boolean resolvedInEditor;
    @XmlElement(name = "suggestion")
    private Boolean suggestion;
    @XmlElement(name = "suggestionStatus")
    private Integer suggestionStatus;
    private Integer type;
    private List<Reply> replies;
    /**
     * getRecordId checks it for null, but getRepliesToMigrate dereferences it directly, so that
     * method needs a comment built from a row.
     */
    private TalkComment entity;

    public Comment() {
        // Placeholder id "unknown" with empty permissions, no draft, and the defaults of the full
        // constructor.
        this("unknown");
    }

    public Comment(TalkComment entity) {
        this.entity = entity;
        this.id = entity.getTalkId();
        this.lastUpdate = entity.getUpdated();
        this.type = entity.getType();
    }

    public Comment(String id) {
        this(id, null, new Permissions(), false);
    }

    public Comment(Permissions permissions) {
        this(null, null, permissions, false);
    }

    public Comment(String id,
                   Draft draft,
                   Permissions permissions,
                   Boolean suggestion) {
        // Stamps the current time as the last update and sets zero replies, not resolved or
        // archived, no color, and low priority.
        this(id, new Date().getTime(), 0,
                false, false, draft,
                permissions, null, LOW_PRIORITY,
                suggestion);
    }

    public Comment(String id, Long lastUpdate, Integer repliesCount,
                   Boolean resolved, Boolean archived) {
        this(id, lastUpdate, repliesCount,
                resolved, archived, null,
                new Permissions(), null, LOW_PRIORITY, false);
    }

    public Comment(String id, Long lastUpdate, Integer repliesCount,
                   Boolean resolved, Boolean archived, Draft draft,
                   Permissions permissions, String color, Integer priority,
                   Boolean suggestion) {
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.repliesCount = repliesCount;
        this.resolved = resolved;
        this.archived = archived;
        this.draft = draft;
        this.permissions = permissions;
        this.watchers = new ArrayList<>();
        // Through setColor a null color is stored as "", so getColor never tries to reload for
        // value-built comments.
        this.setColor(color);
        this.priority = priority;
        // A null suggestion becomes false.
        this.suggestion = suggestion != null && suggestion;
    }

    public Integer getRecordId() {
        return entity != null ? entity.getID() : null;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    @XmlTransient
    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Integer getRepliesCount() {
        // initReplies fills both the count and the list from the row; without a row the count
        // stays as constructed.
        if (repliesCount == null) {
            initReplies();
        }
        return repliesCount;
    }

    @XmlTransient
    public void setRepliesCount(Integer repliesCount) {
        this.repliesCount = repliesCount;
    }

    public Boolean getResolved() {
        // Resolved, archived and four other fields share initResolution, so reading any one of
        // them loads all six.
        if (resolved == null) {
            initResolution();
        }
        return resolved;
    }

    @XmlTransient
    public void setResolved(Boolean resolved) {
        this.resolved = resolved;
    }

    public Boolean getArchived() {
        if (archived == null) {
            initResolution();
        }
        return archived;
    }

    @XmlTransient
    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public List<Reply> getReplies() {
        // Without a row and without setReplies this returns null, because initReplies does
        // nothing.
        if (replies == null) {
            initReplies();
        }
        return replies;
    }

    public void setReplies(List<Reply> replies) {
        this.replies = replies;
    }

    @XmlTransient
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Reads the draft without loading it and unboxes the version, so it needs a draft present,
     * e.g. after isDraft has returned true.
     */
    public int getDraftPageVersion() {
        return draft.getPageVersion();
    }

    public void removeDraft() {
        this.draft = null;
    }

    public boolean isDraft() {
        // initDraft leaves the draft null when the row has no page version, so a comment without a
        // draft queries the row again on each call.
        if (this.draft == null) {
            initDraft();
        }
        return this.draft != null;
    }

    public Permissions getPermissions() {
        if (this.permissions == null) {
            initPermissions();
        }
        return this.permissions;
    }

    public boolean hasPermissions() {
        if (this.permissions == null) {
            initPermissions();
        }
        // True when at least one group or user is listed as a viewer; both lists empty gives
        // false.
        return !this.permissions.getViewableGroups().isEmpty() ||
                !this.permissions.getViewableUsers().isEmpty();
    }

    @XmlTransient
    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    @XmlTransient
    public void setWatchers(List<String> watchers) {
        this.watchers = watchers;
    }

    public List<String> getWatchers() {
        if (watchers == null) {
            initWatchers();
        }
        return watchers;
    }

    /**
     * Loads the watchers first when they have not been loaded yet, then adds the user.
     */
    public void addWatcher(String user) {
        getWatchers().add(user);
    }

    public String getColor() {
        if (color == null) {
            initColor();
        }
        return color;
    }

    public Long getPageHistoryId() {
        if (pageHistoryId == null) {
            initResolution();
        }
        return pageHistoryId;
    }

    @XmlTransient
    public void setPageHistoryId(Long pageHistoryId) {
        this.pageHistoryId = pageHistoryId;
    }

    @XmlTransient
    public void setColor(String color) {
        this.color = StringUtils.defaultString(color);
    }

    public Integer getPriority() {
        if (priority == null) {
            initPriority();
        }
        // A row with no priority leaves the field null, so this returns LOW_PRIORITY (10) and the
        // next call queries the row again.
        return priority == null ? LOW_PRIORITY : priority;
    }

    @XmlTransient
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Long getResolvedPageId() {
        if (resolvedPageId == null) {
            initResolution();
        }
        return resolvedPageId;
    }

    @XmlTransient
    public void setResolvedPageId(Long resolvedPageId) {
        this.resolvedPageId = resolvedPageId;
    }

    public Boolean getResolvedInEditor() {
        if (resolvedInEditor == null) {
            initResolution();
        }
        return resolvedInEditor;
    }

    @XmlTransient
    public void setResolvedInEditor(Boolean resolvedInEditor) {
        this.resolvedInEditor = resolvedInEditor;
    }

    public Integer getRepliesToMigrate() {
        return entity.getRepliesToMigrate();
    }

    @XmlTransient
    public void setSuggestion(Boolean suggestion) {
        this.suggestion = suggestion;
    }

    @Deprecated
    public Boolean getSuggestion() {
        // Derived from the row's type rather than a stored flag: it is true only when the type
        // equals the SUGGESTION value.
        if (suggestion == null) {
            initSuggestion();
        }
        return suggestion;
    }

    public Integer getSuggestionStatus() {
        if (suggestionStatus == null) {
            initResolution();
        }
        return suggestionStatus;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Loads every lazy group at once. The type is set only by the row constructor and is not
     * reloaded here.
     */
    public void init() {
        initReplies();
        initResolution();
        initDraft();
        initPermissions();
        initColor();
        initPriority();
        initWatchers();
        initSuggestion();
    }

    private void initReplies() {
        if (entity != null) {
            final TalkReply[] replies = entity.getTalkReplies();
            // The count equals the number of reply rows, and the list holds one Reply per row in
            // array order.
            this.repliesCount = replies.length;
            this.replies = new ArrayList<>();
            for (TalkReply talkReply : replies) {
                this.replies.add(new Reply(talkReply));
            }
        }
    }

    private void initResolution() {
        if (entity != null) {
            final TalkCommentResolution resolution = entity.getTalkCommentResolution();
            this.resolved = resolution.getResolved();
            this.archived = resolution.getArchived();
            this.pageHistoryId = resolution.getPageHistoryId();
            this.resolvedPageId = resolution.getResolvedPageId();
            this.resolvedInEditor = resolution.getResolvedInEditor();
            // A missing status becomes -1, the value the type upgrade also treats as no
            // suggestion.
            this.suggestionStatus = resolution.getSuggestionStatus() == null ? -1 : resolution.getSuggestionStatus();
        }
    }

    private void initDraft() {
        if (entity != null) {
            final TalkCommentDraft talkCommentDraft = entity.getTalkCommentDraft();
            this.draft = talkCommentDraft.getPageVersion() == null ? null : new Draft(talkCommentDraft.getPageVersion());
        }
    }

    private void initPermissions() {
        if (entity != null) {
            this.permissions = new Permissions(entity);
        }
    }

    private void initColor() {
        if (entity != null) {
            this.setColor(entity.getTalkCommentColor().getColor());
        }
    }

    private void initPriority() {
        if (entity != null) {
            this.priority = entity.getTalkCommentPriority().getPriority();
        }
    }

    private void initWatchers() {
        if (entity != null) {
            // Replaces any existing list with the user key of each favorites row; addWatcher
            // relies on this load having happened first.
            this.watchers = new ArrayList<>();
            for (TalkFavorites favorites : entity.getTalkFavorites()) {
                this.watchers.add(favorites.getUserKey());
            }
        }
    }

    private void initSuggestion() {
        if (entity != null) {
            this.suggestion = Objects.equals(EntityType.SUGGESTION.getValue(), entity.getType());
        }
    }
}
