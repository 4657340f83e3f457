// Stand-in for Confluence: the names of the task elements of storage format.
package com.atlassian.confluence.content.render.xhtml.storage.inlinetask;

import javax.xml.namespace.QName;

public final class StorageInlineTaskConstants {
    public static final QName TASK_LIST_ELEMENT = new QName("http://atlassian.com/content", "task-list", "ac");
    public static final QName TASK_BODY_ELEMENT = new QName("http://atlassian.com/content", "task-body", "ac");
    public static final QName TASK_ELEMENT = new QName("http://atlassian.com/content", "task", "ac");
    public static final QName TASK_ID_ELEMENT = new QName("http://atlassian.com/content", "task-id", "ac");
    public static final QName TASK_STATUS_ELEMENT = new QName("http://atlassian.com/content", "task-status", "ac");
    public static final String TASK_STATUS_INCOMPLETE = "incomplete";

    private StorageInlineTaskConstants() {
    }
}
