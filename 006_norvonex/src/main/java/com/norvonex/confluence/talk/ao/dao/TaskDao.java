/*
 * Declares creating a task for a comment, fetching it by comment id, and listing a user's open or
 * resolved tasks.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.norvonex.confluence.talk.ao.entity.TaskEntity;
import com.norvonex.confluence.talk.task.PageInfo;

import java.util.List;

public interface TaskDao {
    List<TaskEntity> getOpenTasksForUser(String userKey);
    List<TaskEntity> getResolvedTasksForUser(String userKey);
    TaskEntity create(String commentId, PageInfo pageInfo, String userKey);
    TaskEntity get(String commentId);
}
