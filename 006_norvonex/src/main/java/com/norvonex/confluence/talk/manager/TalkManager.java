/*
 * Declares the operations on discussion comments and their replies attached to a page or blog
 * post. It has two ways of loading a comment and covers saving, updating, deleting, resolving,
 * archiving and prioritising a comment, plus adding, editing, deleting and liking replies. Most
 * calls take the container content object and a comment id given as a string, but resolveComment
 * takes the comment id as a long. Replies are identified by an integer id.
 */
package com.norvonex.confluence.talk.manager;

import com.atlassian.confluence.core.ContentEntityObject;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Reply;

public interface TalkManager {
    Comment getCommentWithAllStuff(ContentEntityObject pageOrBlogPost, String commentId);

    Reply getReplyById(ContentEntityObject commentContainer, String commentId, Integer replyId);

    String saveComment(ContentEntityObject contentEntityObject, Comment comment, Reply reply);

    void deleteComment(String pageId);

    void removeCommentDraft(ContentEntityObject contentEntityObject, String accountId);

    void resolveComment(ContentEntityObject container, String accountId, Reply reply, long commentId, long timestamp, Boolean resolveComment, Integer replyId);

    void archiveComment(ContentEntityObject container, String accountId, Reply reply, Boolean archive);


    Reply addReply(ContentEntityObject contentEntityObject, String commentId, Reply reply);

    Reply addReply(ContentEntityObject contentEntityObject, Comment comment, Reply reply);

    void deleteReply(ContentEntityObject contentEntityObject, String accountId, Integer replyId);

    void updateReply(ContentEntityObject contentEntityObject, String commentId, Reply reply);

    void likeReply(ContentEntityObject contentEntityObject, Comment comment, Reply reply, String userKey);

    void updateComment(Comment comment);

    Comment getComment(ContentEntityObject pageOrBlogPost, String commentId);

    void setPriority(Long pageId, Comment comment, Integer priority, String accountId);
}
