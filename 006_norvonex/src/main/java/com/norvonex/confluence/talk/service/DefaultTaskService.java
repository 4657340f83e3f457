/*
 * Thin layer over TaskDao that turns TaskEntity rows into Task objects. Listing picks the open or
 * the resolved query from the filter, create and get wrap the entity the DAO returns, and reassign
 * changes the assignee on the stored entity and saves it.
 */
package com.norvonex.confluence.talk.service;

import com.norvonex.confluence.talk.ao.dao.TaskDao;
import com.norvonex.confluence.talk.ao.entity.TaskEntity;
import com.norvonex.confluence.talk.task.PageInfo;
import com.norvonex.confluence.talk.task.Task;
import com.norvonex.confluence.talk.task.TaskFilter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DefaultTaskService implements TaskService {
    private TaskDao taskDao;

    public DefaultTaskService(TaskDao taskDao) {
        this.taskDao = taskDao;
    }

    @Override
    public List<Task> getTasksForUser(String userKey, TaskFilter taskFilter) {
        // Any filter other than OPEN, including null, returns resolved tasks.
        List<TaskEntity> entities = taskFilter == TaskFilter.OPEN ?
                taskDao.getOpenTasksForUser(userKey) :
                taskDao.getResolvedTasksForUser(userKey);

        return entities.stream().map(Task::new).collect(Collectors.toList());
    }

    @Override
    public Task create(String commentId, PageInfo pageInfo, String userKey) {
        TaskEntity taskEntity = taskDao.create(commentId, pageInfo, userKey);
        return new Task(taskEntity);
    }

    @Override
    public Task get(String commentId) {
        TaskEntity taskEntity = taskDao.get(commentId);
        // Whatever the DAO returns is wrapped; no check for a missing task is made here.
        return new Task(taskEntity);
    }

    @Override
    public void reassign(String commentId, String newAssigneeUserKey) {
        // Only the user key of the task changes; save writes it back.
        TaskEntity taskEntity = taskDao.get(commentId);
        taskEntity.setUserKey(newAssigneeUserKey);
        taskEntity.save();
    }
}
