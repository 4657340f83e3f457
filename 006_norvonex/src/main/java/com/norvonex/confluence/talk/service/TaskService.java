/*
 * Contract for tasks tied to comments: listing a user's tasks by filter, creating, fetching by
 * comment id and reassigning. It has no @Transactional.
 */
package com.norvonex.confluence.talk.service;

import com.norvonex.confluence.talk.task.PageInfo;
import com.norvonex.confluence.talk.task.Task;
import com.norvonex.confluence.talk.task.TaskFilter;

import java.util.List;

public interface TaskService {
    List<Task> getTasksForUser(String userKey, TaskFilter taskFilter);

    Task create(String commentId, PageInfo pageInfo, String userKey);

    Task get(String commentId);

    void reassign(String commentId, String newAssigneeUserKey);
}
