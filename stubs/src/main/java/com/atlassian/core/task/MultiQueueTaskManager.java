// Stand-in for the Atlassian core API: the host's work queues, such as "mail".
package com.atlassian.core.task;

public interface MultiQueueTaskManager {
    void addTask(String queueName, Task task);
}
