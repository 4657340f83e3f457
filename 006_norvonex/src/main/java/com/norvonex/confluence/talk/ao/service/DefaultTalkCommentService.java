/*
 * Stores talk comments in Active Objects. Each comment is a core TalkComment row plus color,
 * priority, draft and resolution rows that carry both its numeric record ID and its string talk
 * id. Permissions, replies and reply likers are stored with it. Lookups match TALK_ID exactly, are
 * capped at one row by getTalkQuery, and act on the first result. The boolean updaters return
 * false when their row is missing, so createComment must run before any of them can succeed.
 * Generated talk ids add a gap that is read from TalkSettingsService once and then cached in a
 * field.
 */
package com.norvonex.confluence.talk.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.dao.ReplyDao;
import com.norvonex.confluence.talk.ao.dao.TalkCommentDao;
import com.norvonex.confluence.talk.ao.dao.TalkReplyLikerDao;
import com.norvonex.confluence.talk.ao.entity.TalkComment;
import com.norvonex.confluence.talk.ao.entity.TalkCommentColor;
import com.norvonex.confluence.talk.ao.entity.TalkCommentDraft;
import com.norvonex.confluence.talk.ao.entity.TalkCommentPriority;
import com.norvonex.confluence.talk.ao.entity.TalkCommentResolution;
import com.norvonex.confluence.talk.ao.entity.TalkGroupPermission;
import com.norvonex.confluence.talk.ao.entity.TalkReply;
import com.norvonex.confluence.talk.ao.entity.TalkUserPermission;
import com.norvonex.confluence.talk.ao.entity.TaskEntity;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.EntityType;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.service.PermissionService;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkCommentService implements TalkCommentService {
    /**
     * Stored through the six-argument resolve as the suggestion status; the five-argument resolve
     * stores null instead.
     */
    public static final Integer SUGGESTION_ACCEPTED = 1;
    public static final Integer SUGGESTION_DECLINED = 2;

    private ActiveObjects ao;
    private TalkSettingsService settingsService;

    private ReplyDao replyDao;
    private TalkCommentDao talkCommentDao;
    private PermissionService permissionService;
    private TalkReplyLikerDao talkReplyLikerDao;

    /**
     * Null until getTalkIdGap first reads it from settings; after that, later changes to the
     * setting are not seen by this instance.
     */
    private Integer talkIdGap;

    public DefaultTalkCommentService(ActiveObjects ao, TalkSettingsService settingsService, ReplyDao replyDao,
                                     TalkCommentDao talkCommentDao, PermissionService permissionService,
                                     TalkReplyLikerDao talkReplyLikerDao) {
        this.ao = ao;
        this.settingsService = settingsService;
        this.replyDao = replyDao;
        this.talkCommentDao = talkCommentDao;
        this.permissionService = permissionService;
        this.talkReplyLikerDao = talkReplyLikerDao;
    }

    @Override
    public Comment getComment(String id) {
        // findComment caps the result at one row, so an unknown talk id yields an empty array and
        // this returns null.
        TalkComment[] talkComments = findComment(id);
        if (talkComments.length == 0) {
            return null;
        }
        return new Comment(talkComments[0]);
    }

    @Override
    public String createComment(Comment comment, List<Reply> replies) {

        // The core row is created first so that its generated numeric ID exists; that ID feeds the
        // generated talk id and the TALK_COMMENT_ID of every satellite row below.
        TalkComment talkComment = talkCommentDao.createComment(comment);

        String talkId = comment.getId();
        if (talkId == null) {
            // generated ids are offset by the configured gap
            talkId = "talk-" + (talkComment.getID() + getTalkIdGap());
            comment.setId(talkId);
        }
        talkComment.setTalkId(talkId);
        talkComment.save();

        // All four satellite rows are created here because updatePriority, updateColor,
        // removeDraft, resolve and setArchivedState only modify existing rows found by TALK_ID,
        // and return false without them.
        ao.create(TalkCommentColor.class,
                new DBParam("TALK_COMMENT_ID", talkComment.getID()),
                new DBParam("TALK_ID", talkId),
                new DBParam("COLOR", comment.getColor()));

        ao.create(TalkCommentPriority.class,
                new DBParam("TALK_COMMENT_ID", talkComment.getID()),
                new DBParam("TALK_ID", talkId),
                new DBParam("PRIORITY", comment.getPriority()));

        ao.create(TalkCommentDraft.class,
                new DBParam("TALK_COMMENT_ID", talkComment.getID()),
                new DBParam("TALK_ID", talkId),
                new DBParam("PAGE_VERSION", comment.isDraft() ? comment.getDraftPageVersion() : null));

        ao.create(TalkCommentResolution.class,
                new DBParam("TALK_COMMENT_ID", talkComment.getID()),
                new DBParam("TALK_ID", talkId),
                new DBParam("RESOLVED", comment.getResolved()),
                new DBParam("ARCHIVED", comment.getArchived()),
                new DBParam("PAGE_HISTORY_ID", comment.getPageHistoryId()),
                new DBParam("RESOLVED_PAGE_ID", comment.getResolvedPageId()),
                new DBParam("RESOLVED_IN_EDITOR", comment.getResolvedInEditor()));

        // Permission rows are linked by the numeric record ID, not the talk id.
        permissionService.createPermissions(comment, talkComment.getID());

        // Replies are attached by talk id once the comment row exists; an empty list adds none.
        for (Reply reply : replies) {
            createReply(reply, talkId);
        }

        // This equals either the caller's id or the generated one.
        return talkComment.getTalkId();
    }

    @Override
    public void deleteComment(String id) {
        TalkComment[] talkComments = findComment(id);
        // findComment returns at most one row, so this loop runs once or not at all. Dependent
        // rows go before the comment, and likers before their replies.
        for (TalkComment talkComment : talkComments) {
            ao.delete(talkComment.getTalkCommentColor());
            ao.delete(talkComment.getTalkCommentDraft());
            ao.delete(talkComment.getTalkCommentPriority());
            ao.delete(talkComment.getTalkCommentResolution());
            ao.delete(talkComment.getTalkFavorites());
            ao.delete(talkComment.getTalkGroupPermissions());
            ao.delete(talkComment.getTalkUserPermissions());
            TalkReply[] talkReplies = talkComment.getTalkReplies();
            for (TalkReply talkReply : talkReplies) {
                ao.delete(talkReply.getTalkReplyLikers());
            }
            ao.delete(talkReplies);

            // A task comment also has a TaskEntity whose COMMENT_ID holds the talk id, and that
            // row is removed with it.
            if (EntityType.isTask(talkComment.getType())) {
                TaskEntity taskEntity = ao.find(TaskEntity.class, Query.select()
                        .where("COMMENT_ID = ?", talkComment.getTalkId())
                        .limit(1))[0];
                ao.delete(taskEntity);
            }

            ao.delete(talkComment);
        }
    }

    @Override
    public void updateCommentDate(Comment comment) {
        TalkComment[] talkComments = findComment(comment.getId());
        if (talkComments.length != 0) {
            talkComments[0].setUpdated(comment.getLastUpdate());
            talkComments[0].save();
        }
    }

    @Override
    public void setPermissions(Comment comment) {
        // Replaces rather than merges: every user and group permission row for this talk id is
        // deleted, then rebuilt from the comment and linked by its record id.
        ao.delete(ao.find(TalkUserPermission.class, Query.select().where("TALK_ID = ?", comment.getId())));
        ao.delete(ao.find(TalkGroupPermission.class, Query.select().where("TALK_ID = ?", comment.getId())));

        permissionService.createPermissions(comment, comment.getRecordId());
    }

    @Override
    public void convertToTask(String talkId, String assigneeUserKey) {
        TalkComment[] comments = ao.find(TalkComment.class,
                Query.select().where("TALK_ID = ?", talkId));
        if (comments.length != 0) {
            // Only the type column changes; this method creates no TaskEntity row.
            comments[0].setType(EntityType.TASK.getValue());
            comments[0].save();
        }
    }

    @Override
    public boolean setArchivedState(String talkId, Boolean archived) {
        // The archived flag lives on the resolution row, so this returns false when that row is
        // missing, even if the comment exists.
        TalkCommentResolution[] resolutions = getResolution(talkId);
        if (resolutions.length != 0) {
            resolutions[0].setArchived(archived);
            resolutions[0].save();
            return true;
        }
        return false;
    }

    @Override
    public boolean resolve(String talkId, Long pageHistoryId, Long resolvedPageId, Boolean resolvedInEditor, Reply reply) {
        return resolve(talkId, pageHistoryId, resolvedPageId, resolvedInEditor, reply, null);
    }

    @Override
    public boolean resolve(String talkId, Long pageHistoryId, Long resolvedPageId, Boolean resolvedInEditor,
                           Reply reply, Integer suggestionStatus) {
        TalkCommentResolution[] resolutions = getResolution(talkId);
        if (resolutions.length != 0) {
            // Sets resolved and overwrites the page history, page and editor fields with the given
            // values, including nulls.
            resolutions[0].setResolved(true);
            resolutions[0].setPageHistoryId(pageHistoryId);
            resolutions[0].setResolvedPageId(resolvedPageId);
            resolutions[0].setResolvedInEditor(resolvedInEditor);
            resolutions[0].setSuggestionStatus(suggestionStatus);
            resolutions[0].save();
            return true;
        }
        return false;
    }

    @Override
    public boolean removeDraft(String talkId) {
        TalkCommentDraft[] drafts = ao.find(TalkCommentDraft.class, getTalkQuery(talkId));
        if (drafts.length != 0) {
            // The row is kept with a null version rather than deleted, so createComment's
            // invariant of one draft row per comment still holds.
            drafts[0].setPageVersion(null);
            drafts[0].save();
            return true;
        }
        return false;
    }

    @Override
    public boolean updatePriority(String talkId, Integer priority) {
        TalkCommentPriority[] commentPriorities = ao.find(TalkCommentPriority.class, getTalkQuery(talkId));
        if (commentPriorities.length != 0) {
            commentPriorities[0].setPriority(priority);
            commentPriorities[0].save();
            return true;
        }
        return false;
    }

    @Override
    public boolean updateColor(String talkId, String color) {
        TalkCommentColor[] commentColors = ao.find(TalkCommentColor.class, getTalkQuery(talkId));
        if (commentColors.length != 0) {
            commentColors[0].setColor(color);
            commentColors[0].save();
            return true;
        }
        return false;
    }

    @Override
    public void createReply(Reply reply, String talkId) {
        TalkReply talkReply = replyDao.createReply(reply, talkId);
        // Each user key becomes a liker row tied to the newly created reply.
        for (String userKey : reply.getLikes()) {
            talkReplyLikerDao.create(userKey, talkReply);
        }
    }

    @Override
    public void setCommentMigratedReplies(String talkId) {
        TalkComment comment = findComment(talkId)[0];
        comment.setRepliesToMigrate(null);
        comment.save();
    }

    private TalkComment[] findComment(String talkId) {
        return ao.find(TalkComment.class, getTalkQuery(talkId));
    }

    private TalkCommentResolution[] getResolution(String talkId) {
        return ao.find(TalkCommentResolution.class, getTalkQuery(talkId));
    }

    private Query getTalkQuery(String talkId) {
        // Exact TALK_ID match capped at one row, so every caller that uses it sees zero or one
        // entity.
        return Query.select().where("TALK_ID = ?", talkId).limit(1);
    }

    private int getTalkIdGap() {
        if (talkIdGap == null) {
            talkIdGap = settingsService.getTalkIdGap();
        }
        return talkIdGap;
    }
}
