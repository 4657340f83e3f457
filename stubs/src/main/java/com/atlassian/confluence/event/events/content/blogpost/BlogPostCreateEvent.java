// Stand-in for Confluence: a blog post was created.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostCreateEvent {
    private final Object source;
    private final BlogPost blogPost;

    public BlogPostCreateEvent(Object source, BlogPost blogPost) {
        this.source = source;
        this.blogPost = blogPost;
    }

    public Object getSource() {
        return source;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }
}
