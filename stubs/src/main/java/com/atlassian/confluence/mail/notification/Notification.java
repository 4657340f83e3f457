// Stand-in for Confluence: a user watching a page or space.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public class Notification {
    private final ConfluenceUser receiver;
    private final ContentEntityObject content;
    private final Space space;
    private final ContentTypeEnum type;

    public Notification(ConfluenceUser receiver, ContentEntityObject content, Space space, ContentTypeEnum type) {
        this.receiver = receiver;
        this.content = content;
        this.space = space;
        this.type = type;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public Space getSpace() {
        return space;
    }

    public ContentTypeEnum getType() {
        return type;
    }
}
