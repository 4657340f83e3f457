// Stand-in for Confluence: a blog post by space key, title and posting day.
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

import java.util.Calendar;

public class BlogPostResourceIdentifier implements AttachmentContainerResourceIdentifier {
    private final String spaceKey;
    private final String title;
    private final Calendar postingDay;

    public BlogPostResourceIdentifier(String spaceKey, String title, Calendar postingDay) {
        this.spaceKey = spaceKey;
        this.title = title;
        this.postingDay = postingDay;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getTitle() {
        return title;
    }

    public Calendar getPostingDay() {
        return postingDay;
    }
}
