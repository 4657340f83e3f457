// Stand-in for Confluence: the render context of a piece of content.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext {
    private ContentEntityObject entity;
    private String spaceKey;

    public PageContext() {
    }

    public PageContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
        ContentEntityObject owner = entity instanceof Comment ? ((Comment) entity).getContainer() : entity;
        if (owner instanceof SpaceContentEntityObject) {
            this.spaceKey = ((SpaceContentEntityObject) owner).getSpaceKey();
        }
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getPageTitle() {
        return entity == null ? null : entity.getTitle();
    }
}
