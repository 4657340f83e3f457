/*
 * Keeps each student's course enrollment record (CourseStateEntity) and its per-module answer rows
 * in Active Objects. Enrolling copies the course's sections and modules into a new record and
 * creates a zero-progress answer row, plus a quiz record for quiz modules, for each module whose
 * page still exists. start, startAnswer, moveToModule and saveAnswer then move progress forward.
 * Answer rows are found by user, course, author and an attempt value equal to the record's start
 * date, so that date is what links the two tables. Status changes go through setStatus, while
 * due-date edits and the overdue sweep move records into status 4 and back out of it.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.dao.CourseAnswersDao;
import com.norvonex.confluence.quiz.ao.dao.CourseStateEntityDao;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.course.CourseAnswers;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSection;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.ao.service.quiz.ReminderService;
import com.norvonex.confluence.quiz.entity.DueDateChanges;
import com.norvonex.confluence.quiz.entity.Status;
import com.norvonex.confluence.quiz.entity.StatusHistoryEvent;
import com.norvonex.confluence.quiz.entity.course.CourseEnrollWrapper;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.manager.ConfluenceContentSearcher;
import com.norvonex.confluence.quiz.manager.QuizHelper;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.NumberHelper;
import com.norvonex.confluence.quiz.utils.StatusHistoryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCourseStateEntityService implements CourseStateEntityService {
    private static final Logger log = LoggerFactory.getLogger(DefaultCourseStateEntityService.class);
    /**
     * Number of record ids handled per query in delete, which keeps each generated IN list to at
     * most 100 values.
     */
    private static final int ENTITY_DELETE_LIMIT = 100;
    /**
     * Page size for updateOverdueEntities; a page shorter than this ends the sweep.
     */
    private static final int SEARCH_OVERDUE_ENTITY_LIMIT = 100;

    /**
     * Index into the comma-split status history that getPreviousStatusHistoryEvent reads as the
     * status to restore.
     */
    private static final int PREVIOUS_STATUS_INDEX = 1;

    private ActiveObjects ao;
    private QuizService quizService;
    private UserEntityService userEntityService;
    private CourseSectionService sectionService;
    private CourseSettingsService courseSettingsService;
    private CourseModuleService moduleService;
    private QuizHelper quizHelper;
    private QuizMacroManager quizMacroManager;
    private ConfluenceContentSearcher confluenceContentSearcher;
    private PageManager pageManager;
    private UserAccessor userAccessor;
    private ReminderService reminderService;
    private DueDateHelper dueDateHelper;
    private CourseStateEntityDao courseStateEntityDao;
    private CourseAnswersDao courseAnswersDao;

    public DefaultCourseStateEntityService(ActiveObjects ao,
                                           QuizService quizService,
                                           UserEntityService userEntityService,
                                           CourseSectionService sectionService,
                                           CourseSettingsService courseSettingsService,
                                           CourseModuleService moduleService,
                                           QuizHelper quizHelper,
                                           QuizMacroManager quizMacroManager,
                                           ConfluenceContentSearcher confluenceContentSearcher,
                                           PageManager pageManager,
                                           UserAccessor userAccessor,
                                           ReminderService reminderService,
                                           DueDateHelper dueDateHelper,
                                           CourseStateEntityDao courseStateEntityDao,
                                           CourseAnswersDao courseAnswersDao) {
        this.ao = ao;
        this.quizService = quizService;
        this.userEntityService = userEntityService;
        this.sectionService = sectionService;
        this.courseSettingsService = courseSettingsService;
        this.moduleService = moduleService;
        this.quizHelper = quizHelper;
        this.quizMacroManager = quizMacroManager;
        this.confluenceContentSearcher = confluenceContentSearcher;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.reminderService = reminderService;
        this.dueDateHelper = dueDateHelper;
        this.courseStateEntityDao = courseStateEntityDao;
        this.courseAnswersDao = courseAnswersDao;
    }

    @Override
    public List<CourseStateEntity> enroll(Long courseId, List<ConfluenceUser> users, String author) throws Exception {
        List<CourseStateEntity> entities = new ArrayList<>();
        Map<Long, AbstractPage> pageMap = new HashMap<>();
        Map<Long, CourseSection[]> sectionsMap = new HashMap<>();
        Map<Integer, CourseModule[]> modulesMap = new HashMap<>();
        Integer authorId = userEntityService.getUserId(author);
        CourseSettings settings = courseSettingsService.getOrCreate(courseId);
        for (ConfluenceUser user : users) {
            Long dueDate = dueDateHelper.getUserDueDate(user, settings.getDueDate(), settings.getDueDays());
            entities.add(createRecord(courseId, user.getKey().getStringValue(), user.getEmail(), authorId,
                    pageMap, sectionsMap, modulesMap, settings, dueDate));
        }
        return entities;
    }

    @Override
    public int enroll(Long courseId, String student, String studentName, String author, ConfluenceUser participant) throws Exception {
        Integer authorId = userEntityService.getUserId(author);
        CourseSettings settings = courseSettingsService.getOrCreate(courseId);
        Long dueDate = dueDateHelper.getUserDueDate(participant, settings.getDueDate(), settings.getDueDays());
        return createRecord(courseId, student, studentName, authorId, new HashMap<>(),
                new HashMap<>(), new HashMap<>(), settings, dueDate).getID();
    }

    @Override
    public CourseStateEntity[] getActualStates(Long courseId, String userKey) {
        return ao.find(CourseStateEntity.class, Query.select()
                .where("COURSE_ID = ? AND USER_ID = ? AND DELETED = ?", courseId,
                        userEntityService.getUserId(userKey), false));
    }

    @Override
    public Set<Integer> getActualEnrolledUserIds(Long courseId) {
        Set<Integer> ids = new HashSet<>();
        ao.stream(CourseStateEntity.class,
                Query.select("ID, USER_ID").where("COURSE_ID = ? AND DELETED = ?", courseId, false),
                new EntityStreamCallback<CourseStateEntity, Integer>() {
                    @Override
                    public void onRowRead(CourseStateEntity entity) {
                        ids.add(entity.getUserId());
                    }
                });
        return ids;
    }


    @Override
    public CourseStateEntity getLatestActualStates(Long courseId, String userKey) {
        CourseStateEntity[] entities = ao.find(CourseStateEntity.class, Query.select()
                .where("COURSE_ID = ? AND USER_ID = ? AND DELETED = ?", courseId, userEntityService.getUserId(userKey), false)
                .limit(1)
                .order("ID DESC"));
        return entities.length == 0 ? null : entities[0];
    }

    @Override
    public Optional<CourseEnrollWrapper> start(Integer studentId, Long courseId, Integer recordId) {
        Optional<CourseStateEntity> entityOpt = courseStateEntityDao.getCourseStateEntity(studentId, courseId, recordId);
        if (!entityOpt.isPresent()) {
            return Optional.empty();
        }
        CourseStateEntity entity = entityOpt.get();
        if (entity.getStatus() != 0 || isOverdue(entity.getDueDate())) {
            return Optional.empty();
        }
        // The answers must be fetched before setStatus, because setStatus may give the record a
        // new start date. They are looked up under the old start date and then moved to the new
        // one below.
        CourseAnswers[] answers = getAnswers(studentId, courseId, entity.getAuthor(), entity.getStartDate());
        // Starting clears the flag that deleteByUser sets, so a record hidden by the student shows
        // up again.
        entity.setDeletedByUser(false);
        setStatus(entity, 1);

        entity.save();
        for (CourseAnswers answer : answers) {
            // Moves each answer row to the record's current start date so later lookups by attempt
            // still find it.
            answer.setAttempt(entity.getStartDate());
            answer.save();
        }
        return Optional.of(new CourseEnrollWrapper(entity));
    }

    @Override
    public Optional<CourseEnrollWrapper> getCourseEnrollWrapper(Integer studentId, Long courseId, Integer recordId) {
        return courseStateEntityDao.getCourseStateEntity(studentId, courseId, recordId)
                .map(CourseEnrollWrapper::new);
    }

    @Override
    public CourseAnswers startAnswer(Integer studentId, Long courseId, Integer authorId, Long moduleId, int pageVersion,
                                     CourseEnrollWrapper courseEnrollWrapper) throws Exception {
        // Records in status 4, the status the overdue sweep assigns, accept no new module starts.
        if (courseEnrollWrapper.getStatus() == 4) {
            return null;
        }
        CourseModule[] modules = courseEnrollWrapper.getCourseModules();
        // Gets the answer row keyed by the record's start date as the attempt.
        CourseAnswers entity = getAnswer(studentId, courseId, authorId, moduleId, courseEnrollWrapper.getStartDate())[0];
        // With no modules on the wrapper, the existing answer is returned as it is.
        if (modules.length == 0) {
            return entity;
        }
        CourseModule module = modules[0];

        CourseSettings settings = courseSettingsService.getOrCreate(courseId);
        // With no order setting, or order 0, only the first module may be started. A request for
        // any other module returns its answer only if that answer has already made progress, and
        // null otherwise.
        if (settings.getOrder() == null || settings.getOrder() == 0) {
            if (!module.getModuleId().equals(moduleId)) {
                return entity.getProgress() == 0 ? null : entity;
            }
        } else {
            // With an order setting, the module matching moduleId is used. If none matches, module
            // stays the first one.
            for (CourseModule cm : modules) {

                if (cm.getModuleId().equals(moduleId)) {
                    module = cm;
                    break;
                }
            }
        }
        // Only a fresh answer (progress 0) is changed: it becomes progress 1 and watched, with
        // start and end time set to now. Repeat calls return the row unchanged.
        if (entity.getProgress() == 0) {
            entity.setProgress(1);
            entity.setWatching(true);
            entity.setStartTime(System.currentTimeMillis());
            entity.setEndTime(System.currentTimeMillis());
            entity.setPageVersion(pageVersion);
            // A quiz module gets its quiz record on first start only if enrollment did not already
            // create one.
            if (module.getType().equals(DefaultCourseModuleService.QUIZ_MODULE) && entity.getQuizStateId() == null) {
                createQuizRecord(entity, module, studentId, courseId, authorId, courseEnrollWrapper.getID());
            }
            entity.save();
        }

        return entity;
    }

    @Override
    public Optional<CourseAnswers> saveAnswer(Integer studentId, Long courseId, Integer authorId, Long moduleId, long attempt,
                                              CourseEnrollWrapper courseEnrollWrapper) {
        // Status 4 records accept no saved answers.
        if (courseEnrollWrapper.getStatus() == 4) {
            return Optional.empty();
        }
        CourseStateEntity courseStateEntity = courseEnrollWrapper.getEntity();
        CourseAnswers entity = getAnswer(studentId, courseId, authorId, moduleId, attempt)[0];
        // Only an answer that has been started (progress 1) can be saved. Unstarted rows, and rows
        // at any other progress, give empty.
        if (entity.getProgress() != 1) {
            return Optional.empty();
        }
        Optional<CourseAnswers> courseAnswersOpt;
        // Page modules save straight away. Quiz modules save only when the linked quiz state has
        // status 2, so an unfinished quiz leaves the answer as it is.
        if (entity.getType().equals(DefaultCourseModuleService.PAGE_MODULE)) {
            courseAnswersOpt = courseAnswersDao.saveAnswer(entity, courseStateEntity);
        } else {
            QuizStateEntity quizStateEntity = quizService.getStateTx(studentId, entity.getModuleId(), authorId, entity.getQuizStateId());
            courseAnswersOpt = quizStateEntity.getStatus() == 2 ?
                    courseAnswersDao.saveAnswer(entity, quizStateEntity, courseStateEntity) : Optional.empty();
        }
        // If the save succeeded and the record then reports no course modules, the record moves to
        // status 2. That stamps its completed and end dates through setStatus.
        if (courseAnswersOpt.isPresent() && courseStateEntity.getCourseModules().length == 0) {
            setStatus(courseStateEntity, 2);
            courseStateEntity.save();
        }
        return courseAnswersOpt;
    }

    @Override
    public Optional<CourseAnswers> moveToModule(Integer studentId, Long courseId, Integer authorId, Long moduleId, CourseEnrollWrapper courseEnrollWrapper) {
        // Moving is refused for status 4 records.
        if (courseEnrollWrapper.getStatus() == 4) {
            return Optional.empty();
        }
        CourseAnswers entity = getAnswer(studentId, courseId, authorId, moduleId, courseEnrollWrapper.getStartDate())[0];

        // At most one row is looked up as currently watched. It is unmarked and its end time is
        // set to now, so the previous module's viewing span is closed.
        CourseAnswers[] watchings = findWatchingAnswer(studentId, courseId, authorId,
                courseEnrollWrapper.getStartDate());
        if (watchings.length > 0) {
            CourseAnswers watching = watchings[0];
            watching.setWatching(false);
            watching.setEndTime(System.currentTimeMillis());
            watching.save();
        }
        entity.setWatching(true);
        // The target row's last span, end minus start, is added to its wasted time before the
        // times are reset. For example, start 1000, end 4000 and wasted 500 give wasted 3500, then
        // start and end both become now.
        entity.setWastedTime(entity.getWastedTime() + (entity.getEndTime() - entity.getStartTime()));
        entity.setStartTime(System.currentTimeMillis());
        entity.setEndTime(System.currentTimeMillis());
        entity.save();

        return Optional.of(entity);
    }

    @Override
    public CourseAnswers[] getAnswers(Long courseId, Long moduleId) {
        return ao.find(CourseAnswers.class, Query.select()
                .where("COURSE_ID = ? AND MODULE_ID = ?", courseId, moduleId));
    }

    @Override
    public CourseAnswers[] getAnswers(Long courseId, Integer userId, long attempt) {
        return ao.find(CourseAnswers.class, Query.select().where("COURSE_ID = ? AND USER_ID = ? AND ATTEMPT = ? AND (PROGRESS = ? OR PROGRESS = ?)", courseId, userId, attempt, 2, 1));
    }

    @Override
    public List<CourseEnrollWrapper> getCourseEnrollWrappers(
            List<Long> courseIds, List<Integer> studentIds, int start, int limit) {
        return courseStateEntityDao.getCourseStateEntities(courseIds, studentIds, start, limit).stream()
                .map(CourseEnrollWrapper::new)
                .collect(Collectors.toList());
    }

    @Override
    public int countStates(List<Long> courseIds, List<Integer> studentIds) {
        // An empty course list counts 0 without a query. An empty student list drops the user
        // filter, so every live record of the courses is counted.
        if (courseIds.isEmpty()) {
            return 0;
        }
        Query query;
        if (!studentIds.isEmpty()) {
            query = Query.select().where("COURSE_ID IN (" + NumberHelper.joinNumbersByComma(courseIds) + ") AND USER_ID IN (" + NumberHelper.joinNumbersByComma(studentIds) + ") AND DELETED = ?", false);
        } else {
            query = Query.select().where("COURSE_ID IN (" + NumberHelper.joinNumbersByComma(courseIds) + ") AND DELETED = ?", false);
        }
        return ao.count(CourseStateEntity.class, query);
    }

    @Override
    public void delete(Long courseId, List<Integer> ids) {
        List<Integer> idsSubList;
        int part = 0;
        // Slices have ENTITY_DELETE_LIMIT ids. The loop ends after the first slice shorter than
        // the limit, and an empty slice ends it before any query is built.
        do {
            idsSubList = getSubList(part, ids);
            if (idsSubList.isEmpty()) {
                break;
            }
            CourseStateEntity[] entities = ao.find(CourseStateEntity.class, Query.select()
                    .where("ID IN (" + NumberHelper.joinNumbersByComma(idsSubList) + ") AND COURSE_ID = ? AND DELETED = ?", courseId, false));
            // Each matched record is soft-deleted. Its answer rows, found under its start date as
            // the attempt, are soft-deleted too, along with any quiz state linked to a quiz
            // answer. Nothing is removed from the database.
            for (CourseStateEntity entity : entities) {
                entity.setDeleted(true);
                entity.save();

                for (CourseAnswers answers : getAnswers(entity.getUserId(), courseId, entity.getAuthor(), entity.getStartDate())) {
                    answers.setDeleted(true);
                    answers.save();
                    if (answers.getType().equals(DefaultCourseModuleService.QUIZ_MODULE)) {
                        // The quiz state may not exist, so a null result is skipped.
                        QuizStateEntity quizStateEntity = quizService.getStateNoTx(entity.getUserId(),
                                answers.getModuleId(), entity.getAuthor(), answers.getQuizStateId());
                        if (quizStateEntity != null) {
                            quizStateEntity.setDeleted(true);
                            quizStateEntity.save();
                        }
                    }
                }
            }
            part++;
        } while (idsSubList.size() >= ENTITY_DELETE_LIMIT);

    }

    @Override
    public void deleteByUser(String userKey, List<Integer> ids) {
        // Sets only the deletedByUser flag, not DELETED, so the record still counts as live in the
        // queries here that filter on DELETED.
        int userId = userEntityService.getUserId(userKey);
        for (int id : ids) {
            CourseStateEntity entity = ao.find(CourseStateEntity.class, Query
                    .select()
                    .where("ID = ? AND USER_ID = ? AND DELETED = ?", id, userId, false)
                    .limit(1))[0];
            entity.setDeletedByUser(true);
            entity.save();
        }
    }

    @Override
    public CourseAnswers[] getAnswer(Integer userId, Long courseId, Integer authorId, Long moduleId, long attempt) {
        return ao.find(CourseAnswers.class, Query.select()
                .where("USER_ID = ? AND COURSE_ID = ? AND AUTHOR = ? AND MODULE_ID = ? AND ATTEMPT = ?",
                        userId, courseId, authorId, moduleId, attempt)
                .limit(1));
    }

    @Override
    public List<CourseEnrollWrapper> getCourseEnrollWrappersByUser(String userKey) {
        int userId = userEntityService.getUserId(userKey);
        return courseStateEntityDao.getCourseStateEntitiesByUser(userId).stream()
                .map(CourseEnrollWrapper::new)
                .collect(Collectors.toList());
    }

    @Override
    public CourseAnswers[] findWatchingAnswer(Integer userId, Long courseId, Integer authorId, long attempt) {
        return ao.find(CourseAnswers.class, Query.select()
                .where("USER_ID = ? AND COURSE_ID = ? AND AUTHOR = ? AND ATTEMPT = ? AND WATCHING = ?",
                        userId, courseId, authorId, attempt, true)
                .limit(1));
    }

    @Override
    public Optional<CourseStateEntity> getUnfinishedState(Integer id) {
        CourseStateEntity[] entities = ao.find(CourseStateEntity.class, Query.select()
                .where("ID = ? AND DELETED = ? AND STATUS < ?", id, false, 2)
                .limit(1));
        return entities.length > 0 ? Optional.of(entities[0]) : Optional.empty();
    }

    @Override
    public Map<CourseEnrollWrapper, DueDateChanges> updateDueDateAndGetUpdated(Long courseId, String dueDate, String dueDays) {
        // Loads every live record of the course except those in status 2, then re-derives each
        // record's due date from the new settings.
        List<CourseStateEntity> entities = Arrays.stream(ao.find(CourseStateEntity.class, Query.select()
                .where("COURSE_ID = ? AND STATUS != ? AND DELETED = ?", courseId, 2, false)))
                .collect(Collectors.toList());
        return updateDueDate(entities, dueDate, dueDays);
    }

    @Override
    public void updateOverdueEntities() {
        List<CourseStateEntity> entities;
        int offset = 0;
        do {
            entities = courseStateEntityDao.getCourseStateEntitiesOverdueByTime(offset, SEARCH_OVERDUE_ENTITY_LIMIT);
            for (CourseStateEntity entity : entities) {
                setStatus(entity, 4);
                entity.save();
            }
            offset += SEARCH_OVERDUE_ENTITY_LIMIT;
        } while (entities.size() == SEARCH_OVERDUE_ENTITY_LIMIT);
    }

    private List<Integer> getSubList(int part, List<Integer> ids) {
        // Both bounds are clamped to the list size, so a part past the end gives an empty list
        // instead of an exception. For example, 250 ids with a limit of 100 give 0 to 100, 100 to
        // 200, then 200 to 250.
        int start = Math.min(part * ENTITY_DELETE_LIMIT, ids.size());
        int end = Math.min((part + 1) * ENTITY_DELETE_LIMIT, ids.size());
        // subList returns a view backed by ids, so the caller's list must not be changed while a
        // slice is in use.
        return ids.subList(start, end);
    }

    private Map<CourseEnrollWrapper, DueDateChanges> updateDueDate(List<CourseStateEntity> entities,
                                                                   String dueDate, String dueDays) {
        // Returns only the records whose due date changed and is not past, mapped to their old and
        // new formatted dates. The id set keeps each record in the map once.
        Map<CourseEnrollWrapper, DueDateChanges> updated = new HashMap<>();
        Set<Integer> ids = new HashSet<>();
        for (CourseStateEntity entity : entities) {
            UserEntity userEntity = userEntityService.getUser(entity.getUserId());
            // External users have no Confluence account, so a null user is passed on for the
            // due-date and formatting calls.
            ConfluenceUser user = userEntity.getExternal() ? null : userAccessor.getUserByKey(new UserKey(userEntity.getKey()));
            // The due date is worked out again from the new settings, using the record's own
            // enrolled date.
            Long userDueDate = dueDateHelper.getUserDueDate(user, DueDateHelper.parseDueDate(
                    dueDate, dueDays, entity.getEnrolledDate()));
            // A null-safe test for inequality. For example, an old null and a new 5000 count as
            // changed, while two nulls count as the same.
            if ((userDueDate != null && !userDueDate.equals(entity.getDueDate()))
                    || (entity.getDueDate() != null && !entity.getDueDate().equals(userDueDate))) {
                // Both dates are formatted before setDueDate overwrites the old one.
                DueDateChanges dueDateChanges = new DueDateChanges(
                        dueDateHelper.formatDueDate(entity.getDueDate(), user),
                        dueDateHelper.formatDueDate(userDueDate, user)
                );
                setDueDate(entity, userDueDate);
                entity.save();
                // A changed record whose new date is already past is still saved, but is left out
                // of the returned map.
                if (!isOverdue(entity.getDueDate()) && !ids.contains(entity.getID())) {
                    updated.put(new CourseEnrollWrapper(entity), dueDateChanges);
                    ids.add(entity.getID());
                }
            }
        }
        return updated;
    }

    private void setDueDate(CourseStateEntity entity, Long dueDate) {
        // Records in status 2 keep their due date and status untouched.
        if (entity.getStatus() == 2) {
            return;
        }

        // A past due date moves an active record to status 4 by setting the status and history
        // directly, not through setStatus. The end date then becomes the due date itself rather
        // than now.
        if (isOverdue(dueDate)) {
            if (Status.isActive(entity)) {
                entity.setStatus(4);
                entity.setStatusHistory(StatusHistoryHelper.generateStatusHistory(4, entity));
            }
            entity.setEndDate(dueDate);
        } else if (entity.getStatus() == 4) {
            Optional<StatusHistoryEvent> event = getPreviousStatusHistoryEvent(entity);
            event.ifPresent(statusHistoryEvent -> setStatus(entity, statusHistoryEvent.getStatus()));
            entity.setEndDate(null);
        }

        entity.setDueDate(dueDate);
    }

    private static Optional<StatusHistoryEvent> getPreviousStatusHistoryEvent(CourseStateEntity entity) {
        // Splits the history on commas and returns the element at index 1 as an event. A history
        // with fewer than two elements gives empty.
        String[] statusEvents = entity.getStatusHistory().split(",");
        if (statusEvents.length > PREVIOUS_STATUS_INDEX) {
            return Optional.of(new StatusHistoryEvent(
                    statusEvents[PREVIOUS_STATUS_INDEX]
            ));
        }
        return Optional.empty();
    }

    private void setStatus(CourseStateEntity entity, int status) {
        // The start date is set only the first time status 1 is reached, as judged by the history.
        // This keeps the attempt key stable when a record returns to status 1 from status 4.
        long currentTime = System.currentTimeMillis();
        if (status == 1 && !StatusHistoryHelper.wasStartedEntity(entity)) {
            entity.setStartDate(currentTime);
        } else if (status == 2) {
            entity.setCompletedDate(currentTime);
            entity.setEndDate(currentTime);
        } else if (status == 4) {
            entity.setEndDate(currentTime);
        }
        // The new status and its history entry are always written, whichever date branch ran
        // above.
        entity.setStatus(status);
        entity.setStatusHistory(StatusHistoryHelper.generateStatusHistory(status, entity));
    }

    private boolean isOverdue(Long dueDate) {
        // A null due date means the record never becomes overdue.
        return dueDate != null && DueDateHelper.isOverdue(dueDate);
    }

    private CourseAnswers[] getAnswers(Integer userId, Long courseId, Integer authorId, Long attempt) {
        // Returns every answer row of one attempt, with no progress or DELETED filter, so delete
        // also reaches rows already flagged.
        return ao.find(CourseAnswers.class, Query.select()
                .where("USER_ID = ? AND COURSE_ID = ? AND AUTHOR = ? AND ATTEMPT = ?",
                        userId, courseId, authorId, attempt));
    }

    private CourseStateEntity createRecord(Long courseId, String student, String studentName, Integer authorId, Map<Long, AbstractPage> pageMap,
                                           Map<Long, CourseSection[]> sectionMap, Map<Integer, CourseModule[]> modulesMap, CourseSettings settings, Long dueDate) throws Exception {
        // The student's user id is looked up with the display name passed in as the second
        // argument.
        Integer studentId = userEntityService.getUserId(student, studentName);
        // The DAO creates the record. Its start date then serves as the ATTEMPT value of every
        // answer row made below.
        CourseStateEntity entity = courseStateEntityDao.create(studentId, authorId, courseId, dueDate);
        if (!sectionMap.containsKey(courseId)) {
            sectionMap.put(courseId, sectionService.getNoTx(courseId));
        }
        for (CourseSection section : sectionMap.get(courseId)) {
            // Modules are cached by template section id, and both are read from the course's
            // template sections.
            if (!modulesMap.containsKey(section.getID())) {
                modulesMap.put(section.getID(), section.getCourseModules());
            }
            CourseModule[] sectionModules = modulesMap.get(section.getID());
            // Empty template sections are not copied. For a non-empty one, the copy is created
            // before the loop, so it has an id to attach modules to.
            if (sectionModules.length > 0) {
                int sectionId = sectionService.addSectionNoTx((long) entity.getID(), section.getName());
                boolean sectionHasModules = false;
                for (CourseModule module : modulesMap.get(section.getID())) {
                    if (!pageMap.containsKey(module.getModuleId())) {
                        pageMap.put(module.getModuleId(), pageManager.getAbstractPage(module.getModuleId()));
                    }
                    AbstractPage page = pageMap.get(module.getModuleId());
                    // A module whose page cannot be loaded is removed from the course template
                    // itself, and is not added to the record.
                    if (page == null) {
                        moduleService.removeNoTx(courseId, module.getID());
                    } else {
                        // A module whose page is deleted is skipped for this record, but stays in
                        // the template.
                        if (page.isDeleted()) {
                            continue;
                        }
                        // Each module is added to the record twice: once under the copied section
                        // and once with no section.
                        moduleService.addNoTx((long) entity.getID(), module.getModuleId(), module.getType(), sectionId);
                        moduleService.addNoTx((long) entity.getID(), module.getModuleId(), module.getType(), null);
                        // Each answer row starts at progress 0, not watched and with no wasted
                        // time, under the record's start date as its attempt.
                        CourseAnswers answers = ao.create(CourseAnswers.class, new DBParam("USER_ID", studentId),
                                new DBParam("COURSE_ID", courseId),
                                new DBParam("AUTHOR", authorId),
                                new DBParam("ATTEMPT", entity.getStartDate()),
                                new DBParam("PROGRESS", 0),
                                new DBParam("MODULE_ID", module.getModuleId()),
                                new DBParam("WATCHING", false),
                                new DBParam("WASTED_TIME", 0L),
                                new DBParam("TYPE", module.getType()),
                                new DBParam("DELETED", false));
                        if (module.getType().equals(DefaultCourseModuleService.QUIZ_MODULE) && answers.getQuizStateId() == null) {
                            createQuizRecord(answers, module, studentId, courseId, authorId, entity.getID());
                        }
                        sectionHasModules = true;
                    }
                }
                // The copied section is removed again if every module in it was skipped or
                // removed.
                if (!sectionHasModules) {
                    sectionService.removeNoTx((long) entity.getID(), sectionId);
                }
            }
        }
        // Reminders are scheduled only after the whole structure has been built.
        reminderService.setCourseReminders(settings, entity);
        return entity;
    }

    private void createQuizRecord(CourseAnswers entity, CourseModule module, Integer studentId, Long courseId, Integer authorId, Integer recordId) throws Exception {
        // The quiz settings are read from the module's page. The take notification is turned off
        // and anonymous confirmation is turned on for course-driven attempts.
        Page page = pageManager.getPage(module.getModuleId());
        QuizParams params = quizMacroManager.getQuizParams(page);
        params.setDisableTakeNotification("true");
        params.setAnonymousConfirmation("true");
        ConfluenceUser author = userAccessor.getUserByKey(new UserKey((userEntityService.getUser(authorId).getKey())));
        // The questions are searched as the course author, not as the student.
        List<AbstractPage> results = confluenceContentSearcher.findStructuredQuestions(page.getId(), author).getQuestions();
        UserEntity userEntity = userEntityService.getUser(studentId);
        // External students are passed with a null Confluence user and are identified by their
        // stored key and name.
        ConfluenceUser participant = userEntity.getExternal() ? null : userAccessor.getUserByKey(new UserKey((userEntity.getKey())));
        int qrId = quizHelper.createQuizRecord(params,
                results,
                participant,
                userEntity.getKey(),
                "",
                userEntity.getName(),
                page,
                author,
                true, courseId, recordId);
        // The new quiz record id is stored on the answer row. That is how saveAnswer and delete
        // later find the quiz state.
        entity.setQuizStateId(qrId);
        entity.save();
    }
}
