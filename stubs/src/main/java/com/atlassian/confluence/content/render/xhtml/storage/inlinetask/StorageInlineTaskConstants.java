// Stand-in for Confluence: the names of the task elements of storage format.
package com.atlassian.confluence.content.render.xhtml.storage.inlinetask;

import javax.xml.namespace.QName;

public final class StorageInlineTaskConstants {
    public static final QName TASK_LIST_ELEMENT = new QName("http://atlassian.com/content", "task-list", "ac");
    public static final QName TASK_BODY_ELEMENT = new QName("http://atlassian.com/content", "task-body", "ac");

    private StorageInlineTaskConstants() {
    }
}
