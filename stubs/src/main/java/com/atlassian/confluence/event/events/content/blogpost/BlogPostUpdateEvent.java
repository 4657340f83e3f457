// Stand-in for Confluence: a blog post was saved as a new version.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostUpdateEvent {
    private final Object source;
    private final BlogPost blogPost;
    private final BlogPost originalBlogPost;

    public BlogPostUpdateEvent(Object source, BlogPost blogPost, BlogPost originalBlogPost) {
        this.source = source;
        this.blogPost = blogPost;
        this.originalBlogPost = originalBlogPost;
    }

    public Object getSource() {
        return source;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }

    /** The blog post as it was before the update. */
    public BlogPost getOriginalBlogPost() {
        return originalBlogPost;
    }
}
