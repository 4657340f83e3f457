// Stand-in for Confluence: a comment was created.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentCreateEvent {
    private final Object source;
    private final Comment comment;

    public CommentCreateEvent(Object source, Comment comment) {
        this.source = source;
        this.comment = comment;
    }

    public Object getSource() {
        return source;
    }

    public Comment getComment() {
        return comment;
    }
}
