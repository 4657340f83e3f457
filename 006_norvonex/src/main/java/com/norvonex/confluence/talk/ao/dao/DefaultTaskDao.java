/*
 * Stores tasks that tie a user to a comment and lists a user's tasks split into open and resolved.
 * Both listing methods build a query that aliases the task table and joins it to a page table on
 * the comment id, then run it through the shared getTasks helper. The joined table decides the
 * list: TalkActualPage for open, TalkResolvedPage for resolved. A task with no matching row in the
 * joined table appears in neither list. create copies page details from a PageInfo into the task
 * row.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.entity.TalkActualPage;
import com.norvonex.confluence.talk.ao.entity.TalkResolvedPage;
import com.norvonex.confluence.talk.ao.entity.TaskEntity;
import com.norvonex.confluence.talk.task.PageInfo;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultTaskDao implements TaskDao {

    private static final String USER_KEY = "USER_KEY";
    private static final String COMMENT_ID = "COMMENT_ID";
    private static final String PAGE_ID = "PAGE_ID";
    private static final String SPACE_ID = "SPACE_ID";
    private static final String PAGE_NAME = "PAGE_NAME";
    private static final String SPACE_NAME = "SPACE_NAME";
    private ActiveObjects ao;

    public DefaultTaskDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public List<TaskEntity> getOpenTasksForUser(String userKey) {
        final Query query = getOpenTasksQuery(userKey);
        return getTasks(query);
    }

    @Override
    public List<TaskEntity> getResolvedTasksForUser(String userKey) {
        final Query query = getResolvedTasksQuery(userKey);
        return getTasks(query);
    }

    @Override
    public TaskEntity create(String commentId, PageInfo pageInfo, String userKey) {
        // The page's id, space name and title are stored with the task; COMMENT_ID is the column
        // both listing queries join on.
        return ao.create(TaskEntity.class,
                new DBParam(USER_KEY, userKey),
                new DBParam(COMMENT_ID, commentId),
                new DBParam(PAGE_ID, pageInfo.getPageId()),
                new DBParam(SPACE_NAME, pageInfo.getSpaceName()),
                new DBParam(PAGE_NAME, pageInfo.getPageTitle())
        );
    }

    @Override
    public TaskEntity get(String commentId) {
        TaskEntity[] tasks = ao.find(TaskEntity.class,
                Query.select()
                        .where(COMMENT_ID + " = ?", commentId)
                        .limit(1));
        // When no task has this comment id the array is empty and indexing throws
        // ArrayIndexOutOfBoundsException instead of returning null; limit(1) keeps only the first
        // of any duplicates.
        return tasks[0];
    }

    private List<TaskEntity> getTasks(Query query) {
        // Copies the found array into a list; an empty result gives an empty list.
        return Stream.of(
                ao.find(TaskEntity.class, query)
        ).collect(Collectors.toList());
    }

    private Query getOpenTasksQuery(String userKey) {
        // Pairs the page row's TALK_ID with the task's COMMENT_ID. The user filter is qualified
        // with the task alias because two tables take part in the query.
        return Query.select()
                .alias(TaskEntity.class, "task")
                .alias(TalkActualPage.class, "talkPage")
                .join(TalkActualPage.class, "talkPage.TALK_ID = task." + COMMENT_ID)
                .order("ID ASC")
                .where("task." + USER_KEY + " = ?", userKey);
    }

    private Query getResolvedTasksQuery(String userKey) {
        // Same shape as the open query, differing only in the joined table, so results come back
        // in ascending ID order for both lists.
        return Query.select()
                .alias(TaskEntity.class, "task")
                .alias(TalkResolvedPage.class, "talkPage")
                .join(TalkResolvedPage.class, "talkPage.TALK_ID = task." + COMMENT_ID)
                .order("ID ASC")
                .where("task." + USER_KEY + " = ?", userKey);
    }

}
