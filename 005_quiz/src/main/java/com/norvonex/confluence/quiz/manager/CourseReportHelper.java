/*
 * Builds course reports: per-module statistics for one course, per-participant progress trees, and
 * course lists for a user or for the catalogue. Participant rows start from enrollment wrappers
 * and go through the private getStat, which fills in identity and dates. getStat then calls
 * getCourseTree to turn the user's answers into a section/module tree, and private getModulesStats
 * counts that tree's leaves. Within a batch, one pageMap is shared so each module page is fetched
 * once per call. Module rows whose page no longer exists are removed by getModulesStats(long) and
 * getCourseTree, so these read methods also write.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.course.CourseAnswers;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSection;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.course.CourseModuleService;
import com.norvonex.confluence.quiz.ao.service.course.CourseSettingsService;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.ao.service.learning.LearningService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.cache.DateFormatterCacheManager;
import com.norvonex.confluence.quiz.entity.course.CourseEnrollWrapper;
import com.norvonex.confluence.quiz.entity.course.CourseMetadata;
import com.norvonex.confluence.quiz.entity.course.CourseModuleStats;
import com.norvonex.confluence.quiz.entity.course.CourseParticipantStats;
import com.norvonex.confluence.quiz.entity.course.CourseTreeItem;
import com.norvonex.confluence.quiz.entity.course.Student;
import com.norvonex.confluence.quiz.entity.course.UserCourse;
import com.norvonex.confluence.quiz.entity.quiz.Quiz;
import com.norvonex.confluence.quiz.service.course.CourseMetadataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CourseReportHelper {
    private static final Logger log = LoggerFactory.getLogger(CourseReportHelper.class);
    private CourseStateEntityService stateEntityService;
    private CourseModuleService moduleService;
    private QuizService quizService;
    private UserEntityService userEntityService;
    private PageManager pageManager;
    private UserAccessor userAccessor;
    private DateFormatterCacheManager dateFormatterCacheManager;
    private CourseSettingsService settingsService;
    private LearningService learningService;
    private CourseMetadataService courseMetadataService;
    private ConfluencePermissionHelper confluencePermissionHelper;

    public CourseReportHelper(CourseStateEntityService stateEntityService, CourseModuleService moduleService,
                              QuizService quizService, UserEntityService userEntityService, PageManager pageManager,
                              UserAccessor userAccessor, DateFormatterCacheManager dateFormatterCacheManager,
                              CourseSettingsService settingsService, LearningService learningService,
                              CourseMetadataService courseMetadataService, ConfluencePermissionHelper confluencePermissionHelper) {
        this.stateEntityService = stateEntityService;
        this.moduleService = moduleService;
        this.quizService = quizService;
        this.userEntityService = userEntityService;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.dateFormatterCacheManager = dateFormatterCacheManager;
        this.settingsService = settingsService;
        this.learningService = learningService;
        this.courseMetadataService = courseMetadataService;
        this.confluencePermissionHelper = confluencePermissionHelper;
    }

    /**
     * Walks the course's modules in the order moduleService returns them. Each non-deleted answer
     * adds to the total. Answers with progress 2 count as tries and add their duration whether or
     * not they are deleted, and they count as succeeded only when they are non-deleted and passed.
     */
    public List<CourseModuleStats> getModulesStats(long courseId) {
        List<CourseModuleStats> moduleStats = new ArrayList<>();

        for (CourseModule module : moduleService.get(courseId)) {
            AbstractPage page = pageManager.getAbstractPage(module.getModuleId());
            // A module whose page is gone is removed from the course and produces no stats entry.
            if (page == null) {
                moduleService.removeTx(courseId, module.getID());
            } else {
                CourseAnswers[] answers = stateEntityService.getAnswers(courseId, module.getModuleId());
                CourseModuleStats stats = new CourseModuleStats(module.getModuleId(), page.getTitle(), module.getType());
                for (CourseAnswers answer : answers) {
                    if (!answer.getDeleted()) {
                        stats.incTotal();
                    }
                    if (answer.getProgress().intValue() == 2) {
                        stats.incTotalTries();
                        if (!answer.getDeleted() && answer.getPassed()) {
                            stats.incSucceeded();
                        }
                        // Duration is the wasted time plus the start-to-end span; e.g. wasted
                        // 5000, start 10000 and end 70000 add 65000 ms.
                        stats.addDuration(answer.getWastedTime() + answer.getEndTime() - answer.getStartTime());
                    }
                }
                moduleStats.add(stats);
            }

        }

        return moduleStats;
    }

    /**
     * An empty courseIds list returns an empty list before any service call. start and limit page
     * the enrollment wrappers inside the service query, not the final list. One pageMap is shared
     * by every row so a module page is fetched once per call, and watchingId is null, so no module
     * is marked as watched.
     */
    public List<CourseParticipantStats> getParticipantStats(List<Long> courseIds, List<Integer> studentIds,
                                                            int start, int limit) {
        if (courseIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<CourseParticipantStats> stats = new ArrayList<>();
        Map<Long, AbstractPage> pageMap = new HashMap<>();

        Map<Long, CourseSettings> courseSettingsByCourseIds = settingsService.getCourseSettingsByCourseIdsMap(courseIds);
        for(CourseEnrollWrapper courseEnrollWrapper : stateEntityService.getCourseEnrollWrappers(courseIds, studentIds, start, limit)) {
            // Settings may be absent from the map; getCourseTree dereferences them, so a missing
            // row is created as in the single-enrollment view.
            CourseSettings courseSettings = courseSettingsByCourseIds.get(courseEnrollWrapper.getCourseId());
            if (courseSettings == null) {
                courseSettings = settingsService.getOrCreate(courseEnrollWrapper.getCourseId());
                // Putting the created settings back into the map lets later enrollments in the
                // same course reuse them without calling getOrCreate again.
                courseSettingsByCourseIds.put(courseEnrollWrapper.getCourseId(), courseSettings);
            }
            stats.add(getStat(courseEnrollWrapper, pageMap, courseSettings, null));
        }

        return stats;
    }

    /**
     * Builds the view for a single enrollment. Settings are created if missing. The first answer
     * returned by findWatchingAnswer decides which module is marked as watched, and when there is
     * none, no module is marked. A fresh page map is used, so nothing is cached across calls.
     */
    public CourseParticipantStats getStat(CourseEnrollWrapper courseEnrollWrapper) {
        CourseSettings courseSettings = settingsService.getOrCreate(courseEnrollWrapper.getCourseId());
        CourseAnswers[] watchingAnswer = stateEntityService.findWatchingAnswer(courseEnrollWrapper.getUserId(), courseEnrollWrapper.getCourseId(),
                courseEnrollWrapper.getAuthor(), courseEnrollWrapper.getStartDate());

        Long watchingId = watchingAnswer.length > 0 ? watchingAnswer[0].getModuleId() : null;
        return getStat(courseEnrollWrapper, new HashMap<>(), courseSettings, watchingId);
    }

    /**
     * Returns an empty list for a null user and skips enrollments whose course metadata is
     * missing. Dates use the given user's formatter, unlike getCourses, which uses the default
     * one.
     */
    public List<UserCourse> getUserCourses(ConfluenceUser user) throws Exception {
        List<UserCourse> courses = new ArrayList<>();
        if (user == null) {
            return courses;
        }
        String userKey = user.getKey().getStringValue();
        DateFormatter dateFormatter = dateFormatterCacheManager.getDateFormatter(user);

        for (CourseEnrollWrapper courseEnrollWrapper : stateEntityService.getCourseEnrollWrappersByUser(userKey)) {
            CourseMetadata courseMetadata = courseMetadataService.getCourseMetadata(courseEnrollWrapper.getCourseId());
            if (courseMetadata != null) {
                // Modules are looked up by the wrapper's own ID rather than by its course ID.
                CourseModule[] allModules = moduleService.getCourseStateInitialModules((long) courseEnrollWrapper.getID());
                UserCourse userCourse = UserCourse
                        .newBuilder()
                        .setDateFormatter(dateFormatter)
                        .setCourseMetadata(courseMetadata)
                        .setCourseEnrollWrapper(courseEnrollWrapper)
                        .setCourseModules(allModules)
                        .setUserKey(userKey)
                        .build();
                courses.add(userCourse);
            }
        }

        return courses;
    }

    /**
     * Lists the courses learningService reports as available for the category, with null passed
     * straight through. For an anonymous caller, userKey stays null and no state is loaded, so
     * each wrapper is built from a null state entity. The result is sorted by UserCourse's natural
     * ordering.
     */
    public List<UserCourse> getCourses(@Nullable Integer categoryId) throws Exception {
        List<UserCourse> courses = new ArrayList<>();

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        String userKey = user != null ? user.getKey().getStringValue() : null;

        DateFormatter dateFormatter =  dateFormatterCacheManager.getDateFormatter();
        for (Map.Entry<CourseSettings, CourseCategory[]> entry : learningService.getAvailableCourses(categoryId).entrySet()) {
            CourseMetadata courseMetadata = courseMetadataService.getCourseMetadata(entry.getKey());
            if (courseMetadata != null) {
                CourseStateEntity courseStateEntity = user != null ?
                        stateEntityService.getLatestActualStates(entry.getKey().getCourseId(), userKey) : null;
                UserCourse course = UserCourse.newBuilder()
                        .setDateFormatter(dateFormatter)
                        .setCourseMetadata(courseMetadata)
                        .setUserKey(userKey)
                        .setCourseEnrollWrapper(new CourseEnrollWrapper(courseStateEntity))
                        .setCourseCategories(entry.getValue())
                        .build();
                courses.add(course);
            }
        }
        Collections.sort(courses);
        return courses;
    }

    /**
     * Fills one participant row. For external users, the entity's key is reported as the email and
     * its name is taken as is. Internal users are looked up by that key and wrapped in a Student.
     * Total and left are counted from the finished tree, so they match what the tree shows.
     */
    private CourseParticipantStats getStat(CourseEnrollWrapper courseEnrollWrapper, Map<Long, AbstractPage> pageMap,
                                           CourseSettings courseSettings, Long watchingId) {
        DateFormatter dateFormatter = dateFormatterCacheManager.getDateFormatter();
        CourseParticipantStats stat = new CourseParticipantStats(courseEnrollWrapper.getID());
        stat.setStatus(courseEnrollWrapper.getStatus());
        stat.setCourseId(courseEnrollWrapper.getCourseId());

        UserEntity userEntity = userEntityService.getUser(courseEnrollWrapper.getUserId());

        ConfluenceUser user = null;
        if (!userEntity.getExternal()) {
            user = userAccessor.getUserByKey(new UserKey(userEntity.getKey()));
        }
        if (userEntity.getExternal()) {
            stat.setEmail(userEntity.getKey());
            stat.setName(userEntity.getName());
        } else {
            stat.setStudent(new Student(user));
        }

        if (courseEnrollWrapper.wasStarted()) {
            stat.setStartedMs(courseEnrollWrapper.getStartDate());
            stat.setStarted(dateFormatter.formatDateTime(new Date(courseEnrollWrapper.getStartDate())));
            // When status is 2 the end date closes the span; otherwise the span runs to now. E.g.
            // a start 60000 ms ago with a status other than 2 adds about 60000 ms.
            long endTime = courseEnrollWrapper.getStatus() == 2 ? courseEnrollWrapper.getEndDate() : System.currentTimeMillis();
            stat.addDuration(endTime - courseEnrollWrapper.getStartDate());

            // Completion fields are set only when status is 2 and a completed date is present; the
            // due date likewise appears only when it is set.
            if (courseEnrollWrapper.getStatus() == 2 && courseEnrollWrapper.getCompletedDateOpt().isPresent()) {
                long completedDate = courseEnrollWrapper.getCompletedDateOpt().get();
                stat.setCompletedMs(completedDate);
                stat.setCompleted(dateFormatter.formatDateTime(new Date(completedDate)));
            }
        }

        stat.setEnrolledMs(courseEnrollWrapper.getEnrolledDate());
        stat.setEnrolled(dateFormatter.formatDateTime(new Date(courseEnrollWrapper.getEnrolledDate())));
        if (courseEnrollWrapper.getDueDate() != null) {
            stat.setDueDateMs(courseEnrollWrapper.getDueDate());
            stat.setDueDate(dateFormatter.format(new Date(courseEnrollWrapper.getDueDate())));
        }

        stat.setCourseTree(getCourseTree(courseEnrollWrapper, pageMap, courseSettings, watchingId));
        // Index 0 holds the number of leaf items and index 1 the number of leaves not answered.
        int[] moduleTreeStats = getModulesStats(stat.getCourseTree());
        stat.setTotal(moduleTreeStats[0]);
        stat.setLeft(moduleTreeStats[1]);

        return stat;
    }

    /**
     * Answers are indexed by module ID, so a later answer for the same module overwrites an
     * earlier one. A section with a non-empty name becomes a parent item holding its modules.
     * Modules of unnamed sections are added directly at the top level.
     */
    private List<CourseTreeItem> getCourseTree(CourseEnrollWrapper courseEnrollWrapper, Map<Long, AbstractPage> pageMap,
                                               CourseSettings courseSettings, Long watchingId) {
        List<CourseTreeItem> courseTree = new ArrayList<>();

        Map<Long, CourseAnswers> answersMap = new HashMap<>();
        for (CourseAnswers answers : stateEntityService.getAnswers(courseEnrollWrapper.getCourseId(),
                courseEnrollWrapper.getUserId(), courseEnrollWrapper.getStartDate())) {
            answersMap.put(answers.getModuleId(), answers);
        }

        for (CourseSection section : courseEnrollWrapper.getCourseSections()) {
            CourseTreeItem sectionItem = null;
            boolean answeredSection = true;
            boolean currentSection = false;
            if (!StringUtils.defaultString(section.getName()).isEmpty()) {
                sectionItem = new CourseTreeItem(section.getName(), (long) section.getID());
                sectionItem.setWatching(false);
                courseTree.add(sectionItem);
            }

            List<CourseTreeItem> moduleItems = new ArrayList<>();

            for (CourseModule module : section.getCourseModules()) {
                // Uses containsKey rather than a null check so that a missing page is cached as
                // null and not fetched again for later rows.
                if (!pageMap.containsKey(module.getModuleId())) {
                    pageMap.put(module.getModuleId(), pageManager.getAbstractPage(module.getModuleId()));
                }
                AbstractPage page = pageMap.get(module.getModuleId());
                if (page == null) {
                    // Modules whose page vanished are deleted and skipped, so they affect neither
                    // the tree nor their section's flags.
                    moduleService.removeTx(module.getCourseId(), module.getID());
                } else {

                    CourseTreeItem moduleItem = new CourseTreeItem(page.getTitle(), page.getId());

                    CourseAnswers answers = answersMap.get(module.getModuleId());

                    boolean current = false;
                    boolean moduleAnswered = false;
                    // A module starts locked unless the course order is set to a non-zero value,
                    // and an answer with progress 1 or 2 always unlocks it. E.g. order 0 with no
                    // answer gives locked true, and order 1 with no answer gives false.
                    boolean locked = courseSettings.getOrder() == null || courseSettings.getOrder() == 0;

                    if (answers != null) {
                        if (answers.getProgress() == 1) {
                            current = true;
                            locked = false;
                        } else if (answers.getProgress() == 2) {
                            moduleAnswered = true;
                            locked = false;
                        }
                    }

                    moduleItem.setAnswered(moduleAnswered);
                    moduleItem.setCurrent(current);
                    moduleItem.setLocked(locked);
                    moduleItem.setType(module.getType());
                    moduleItem.setWatching(module.getModuleId().equals(watchingId));

                    if (sectionItem != null) {
                        // A section is marked as watched when any of its modules is.
                        sectionItem.setWatching(sectionItem.isWatching() || moduleItem.isWatching());
                    }

                    // Quiz details are attached only to type-1 modules that are current or
                    // answered and have an answer row.
                    if (moduleItem.getType() == 1 && (current || moduleAnswered) && answers != null) {
                        QuizStateEntity quizStateEntity = quizService.getStateTx(courseEnrollWrapper.getUserId(), module.getModuleId(),
                                courseEnrollWrapper.getAuthor(), answers.getQuizStateId());
                        if (quizStateEntity != null) {
                            boolean currentUserCanView = confluencePermissionHelper.canView(page.getId());
                            moduleItem.setQuiz(new Quiz(quizStateEntity, currentUserCanView));
                        }

                        // With status 2, the state is picked in this order: a positive review
                        // value gives REVIEW, correct at or above target gives SUCCESS, zero
                        // attempts gives FAIL, and a current module gives IN_PROGRESS; otherwise
                        // no state is set. A missing quiz state, or any other status, gives
                        // IN_PROGRESS.
                        if (quizStateEntity != null && quizStateEntity.getStatus() == 2) {
                            if (quizStateEntity.getReview() != null && quizStateEntity.getReview() > 0) {
                                moduleItem.setQuizState(CourseTreeItem.QuizState.REVIEW);
                            } else if (quizStateEntity.getCorrect() >= quizStateEntity.getTarget()) {
                                moduleItem.setQuizState(CourseTreeItem.QuizState.SUCCESS);
                            } else if (quizStateEntity.getAttempts() == 0) {
                                moduleItem.setQuizState(CourseTreeItem.QuizState.FAIL);
                            } else if (current) {
                                moduleItem.setQuizState(CourseTreeItem.QuizState.IN_PROGRESS);
                            }
                        } else {
                            moduleItem.setQuizState(CourseTreeItem.QuizState.IN_PROGRESS);
                        }
                    }

                    moduleItems.add(moduleItem);

                    // A section is answered only if every kept module is answered, and it is
                    // current if any module is. An empty named section is removed below, so its
                    // default of true is never shown.
                    answeredSection = answeredSection && moduleAnswered;
                    currentSection = currentSection || current;
                }
            }

            if (sectionItem != null) {
                if (moduleItems.isEmpty()) {
                    courseTree.remove(sectionItem);
                } else {
                    sectionItem.setAnswered(answeredSection);
                    sectionItem.setCurrent(currentSection);
                    sectionItem.setItems(moduleItems);
                }
            } else {
                courseTree.addAll(moduleItems);
            }
        }


        return courseTree;
    }

    /**
     * Counts recursively: an item without children is a leaf and adds one to the total, plus one
     * to left when it is unanswered, while a parent adds its children's counts. E.g. a section
     * with three modules, two of them answered, plus one unanswered top-level module gives {4, 2}.
     */
    private int[] getModulesStats(List<CourseTreeItem> items) {
        int[] stats = {0, 0};
        for (CourseTreeItem item : items) {
            if (item.getItems().isEmpty()) {
                stats[0]++;
                if (!item.isAnswered()) {
                    stats[1]++;
                }
            } else {
                int[] innerStats = getModulesStats(item.getItems());
                stats[0] += innerStats[0];
                stats[1] += innerStats[1];
            }
        }

        return stats;
    }
}
