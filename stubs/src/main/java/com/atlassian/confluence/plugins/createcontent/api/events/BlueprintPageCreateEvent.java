// Stand-in for the Create Content plugin: a page was made from a blueprint.
package com.atlassian.confluence.plugins.createcontent.api.events;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;

public class BlueprintPageCreateEvent {
    private final Object source;
    private final Page page;
    private final ContentBlueprint blueprint;
    private final ConfluenceUser creator;
    private final Map<String, Object> context;

    public BlueprintPageCreateEvent(Object source, Page page, ContentBlueprint blueprint, ConfluenceUser creator,
                                    Map<String, Object> context) {
        this.source = source;
        this.page = page;
        this.blueprint = blueprint;
        this.creator = creator;
        this.context = context;
    }

    public Object getSource() {
        return source;
    }

    public Page getPage() {
        return page;
    }

    public ContentBlueprint getBlueprint() {
        return blueprint;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
