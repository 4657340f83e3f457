package com.norvonex.confluence.talk.entity;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;

import java.util.List;

/**
 * One row of the talk report: a comment, the page it sits on, its first reply, the users its
 * replies mention and when it was last updated.
 */
public class ReportEntity {
    private Comment comment;
    private AbstractPage page;
    private ReplyEntity firstReply;
    private List<ConfluenceUser> mentions;
    private String lastUpdate;

    public ReportEntity(Comment comment, AbstractPage page, ReplyEntity firstReply, List<ConfluenceUser> mentions, String lastUpdate) {
        this.comment = comment;
        this.page = page;
        this.firstReply = firstReply;
        this.mentions = mentions;
        this.lastUpdate = lastUpdate;
    }

    public Comment getComment() {
        return comment;
    }

    public AbstractPage getPage() {
        return page;
    }

    /**
     * Null when the comment has no reply.
     */
    public ReplyEntity getFirstReply() {
        return firstReply;
    }

    public List<ConfluenceUser> getMentions() {
        return mentions;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Two rows are equal when their comments have the same id, so a talk found both open and
     * resolved on a page is listed once.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ReportEntity) {
            // Only the comment ids are compared, so rows with different pages, replies or mentions
            // still count as equal. Both rows must have a comment, or this throws.
            return ((ReportEntity) o).getComment().getId().equals(comment.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashed by comment id alone, matching equals, so a set keeps one row per talk.
        return comment.getId().hashCode();
    }
}
