/*
 * Builds the Talk tab of a profile: the talks assigned as tasks to the profile's user, limited to
 * those the viewer may see and cut to one page. Two users are involved: getUser() is the profile's
 * owner, whose tasks are listed, and getAuthenticatedUser() is the viewer, whose permission
 * decides what is kept. execute fills filter and tasks for the view, and the paging works as on
 * the favourites page.
 */
package com.norvonex.confluence.talk.action;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;
import com.norvonex.confluence.talk.service.TaskService;
import com.norvonex.confluence.talk.task.PaginationParams;
import com.norvonex.confluence.talk.task.Task;
import com.norvonex.confluence.talk.task.TaskFilter;
import com.norvonex.confluence.talk.task.UserTask;
import com.norvonex.confluence.talk.task.UserTasks;
import com.norvonex.confluence.talk.util.RequestUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Talk tab of a user's profile: one page of the talks assigned to the user as tasks, open or
 * resolved (filter), those the viewer may see.
 */
public class TalkTasksAction extends AbstractUserProfileAction {
    /**
     * Number of tasks on one page, used for both the page count and the sublist bounds.
     */
    private static final int PAGE_SIZE = 10;

    private TaskService taskService;
    private TalkManager talkManager;
    private TalkPermissionManager talkPermissionManager;
    private TalkUserHelper talkUserHelper;
    private PageManager pageManager;
    private TaskFilter filter;
    private UserTasks tasks;

    @Override
    public String execute() {
        ConfluenceUser viewer = getAuthenticatedUser();
        // Kept in a field so the view can show which filter is active; when the parameter is
        // absent, convert receives null.
        filter = TaskFilter.convert(RequestUtil.getFilterParam().orElse(null));
        List<UserTask> entities = new ArrayList<>();
        // Tasks belong to the profile's user, not to the viewer.
        for (Task task : taskService.getTasksForUser(talkUserHelper.getKey(getUser()), filter)) {
            AbstractPage page = pageManager.getAbstractPage(Long.parseLong(task.getContentId()));
            Comment comment = page == null ? null : talkManager.getComment(page, task.getCommentId());
            // Visibility is checked for the viewer, so looking at someone else's profile shows
            // only the talks the viewer may view; the rest are left out of the page count.
            if (comment != null && talkPermissionManager.hasTalkViewPermission(viewer, comment, page)) {
                UserTask userTask = new UserTask(task.getSpaceName(), task.getPageName(), task.getContentId(), comment);
                // The resolved flag comes from the current comment, not from the stored task.
                userTask.setResolved(comment.getResolved());
                entities.add(userTask);
            }
        }
        // Ceiling division: 11 tasks give 2 pages, and none gives 0.
        int pages = (entities.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // The requested page is clamped to the range 1 to pages, so 0 tasks still shows page 1,
        // which is empty.
        int shown = Math.max(1, Math.min(pages, RequestUtil.getPageParam().map(Integer::parseInt).orElse(1)));
        // The sublist bounds are capped at the list size, and the page count and shown page travel
        // in PaginationParams.
        tasks = new UserTasks(entities.subList(Math.min(entities.size(), (shown - 1) * PAGE_SIZE),
                Math.min(entities.size(), shown * PAGE_SIZE)), new PaginationParams(pages, shown));
        return SUCCESS;
    }

    @Override
    public boolean isPermitted() {
        // Requires a logged-in viewer and a profile user to be present.
        return getAuthenticatedUser() != null && getUser() != null;
    }

    public UserTasks getTasks() {
        return tasks;
    }

    public TaskFilter getFilter() {
        return filter;
    }

    public void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }

    public void setTalkManager(TalkManager talkManager) {
        this.talkManager = talkManager;
    }

    public void setTalkPermissionManager(TalkPermissionManager talkPermissionManager) {
        this.talkPermissionManager = talkPermissionManager;
    }

    public void setTalkUserHelper(TalkUserHelper talkUserHelper) {
        this.talkUserHelper = talkUserHelper;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }
}
