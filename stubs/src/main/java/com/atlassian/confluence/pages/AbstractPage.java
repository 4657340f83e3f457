// Stand-in for Confluence: a page or blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Labelable;

public abstract class AbstractPage extends SpaceContentEntityObject implements Comparable<AbstractPage>, Labelable {
    @Override
    public AbstractPage getLatestVersion() {
        return (AbstractPage) super.getLatestVersion();
    }

    /** By title, then by id. */
    public int compareTo(AbstractPage other) {
        int byTitle = String.valueOf(getTitle()).compareTo(String.valueOf(other.getTitle()));
        return byTitle != 0 ? byTitle : Long.compare(getId(), other.getId());
    }
}
