/*
 * Defines the comment store operations, each run inside an Active Objects transaction because of
 * the interface-level annotation. Most calls identify a comment by its talk id. The boolean
 * methods report whether the targeted row existed and was updated.
 */
package com.norvonex.confluence.talk.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Reply;

import java.util.List;

@Transactional
public interface TalkCommentService {
    /**
     * Returns null when no comment has this id.
     */
    Comment getComment(String commentId);

    String createComment(Comment comment, List<Reply> replies);

    void deleteComment(String commentId);

    void updateCommentDate(Comment comment);

    void setPermissions(Comment comment);

    void convertToTask(String talkId, String assigneeUserKey);

    boolean setArchivedState(String talkId, Boolean archivedState);

    boolean resolve(String talkId, Long pageHistoryId, Long pageId, Boolean resolvedInEditor, Reply replyToResolve);

    /**
     * suggestionStatus is stored on the resolution row; the shorter overload passes null.
     */
    boolean resolve(String talkId, Long pageHistoryId, Long pageId, Boolean resolvedInEditor, Reply replyToResolve, Integer suggestionStatus);

    boolean removeDraft(String talkId);

    boolean updatePriority(String talkId, Integer priority);

    boolean updateColor(String talkId, String color);

    void createReply(Reply reply, String commentId);

    void setCommentMigratedReplies(String talkId);
}
