// Stand-in for Confluence: a comment was saved as a new version.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentUpdateEvent {
    private final Object source;
    private final Comment comment;
    private final Comment originalComment;

    public CommentUpdateEvent(Object source, Comment comment, Comment originalComment) {
        this.source = source;
        this.comment = comment;
        this.originalComment = originalComment;
    }

    public Object getSource() {
        return source;
    }

    public Comment getComment() {
        return comment;
    }

    /** The comment as it was before the update. */
    public Comment getOriginalComment() {
        return originalComment;
    }
}
