/*
 * Stores and advances per-student quiz attempts with Active Objects: one QuizStateEntity per
 * attempt and one QuizAnswersEntity per question answer, tied together by using the attempt's
 * start date as the answers' ATTEMPT value. A record is created in status 0, moved to 1 by
 * startTest, and reaches 2 when its remaining-question list empties in saveAnswer or when
 * finishTest closes it on timeout, due date or give-up. Several reads (getStateTx, getStates,
 * getUserStates) pass records through finishTest, so a lookup can close and save an expired
 * attempt and send a completion notice. Retakes are new records that share the first record's
 * session id, and the bulk operations on deletion, due dates and attempts match records by their
 * own id or by session id. Answers follow startAnswer, then saveAnswer or skipQuestion on the head
 * of the comma-separated remaining list.
 */
package com.norvonex.confluence.quiz.ao.service.quiz;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.DueDateChanges;
import com.norvonex.confluence.quiz.entity.Status;
import com.norvonex.confluence.quiz.entity.quiz.QuizFinishedStatus;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.manager.QuizHelper;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.NumberHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class DefaultQuizService implements QuizService {

    private final static Logger log = LoggerFactory.getLogger(DefaultQuizService.class);

    /**
     * Batch size for delete: ids go into the query in slices of at most 100, and the loop there
     * stops after the first slice shorter than this.
     */
    private final static int ENTITY_DELETE_LIMIT = 100;

    private ActiveObjects ao;
    /**
     * Used only to fetch the quiz-helper bean when an attempt is finished, looked up at call time.
     */
    private ApplicationContext applicationContext;

    private QuizMacroManager quizMacroManager;

    private UserEntityService userEntityService;
    private UserAccessor userAccessor;

    /**
     * Its instance methods give per-user due dates and formatted dates; the static isOverdue is
     * used directly as well.
     */
    private DueDateHelper dueDateHelper;

    public DefaultQuizService(ActiveObjects ao, ApplicationContext applicationContext,
                              QuizMacroManager quizMacroManager, UserEntityService userEntityService,
                              UserAccessor userAccessor, DueDateHelper dueDateHelper) {
        this.ao = ao;
        this.applicationContext = applicationContext;
        this.quizMacroManager = quizMacroManager;
        this.userEntityService = userEntityService;
        this.userAccessor = userAccessor;
        this.dueDateHelper = dueDateHelper;
    }

    /**
     * Creates one fresh record per entry, all sharing the same quiz params and author, each with
     * its own user, question list and due date; self-enrollment is false and no course is set.
     */
    @Override
    public List<QuizStateEntity> setTests(final Long quizId,
                                          final Integer authorId,
                                          final QuizParams params,
                                          final List<QuizHelper.RecordParams> recordParams) {
        final List<QuizStateEntity> entities = new ArrayList<>();

        for (QuizHelper.RecordParams recordParam: recordParams) {
            entities.add(createRecord(Integer.valueOf(recordParam.getUserId()), quizId, authorId,
                    recordParam.getQuestions(), params, recordParam.getDueDate(), false, null, null));
        }

        return entities;
    }

    /**
     * Single-record form of setTests that also carries the self-enrollment and course fields into
     * createRecord.
     */
    @Override
    public QuizStateEntity setTest(Integer studentId, Long quizId, Integer authorId, List<Long> questions,
                                   QuizParams params, Long dueDate, Boolean selfEnrollment, Long courseId, Integer courseRecord) {
        return createRecord(studentId, quizId, authorId, questions, params, dueDate, selfEnrollment, courseId, courseRecord);
    }

    /**
     * Only a status-0 record that is not past its due date can start. Starting clears both
     * deletion flags, resets pending reviews, stamps the start date that this attempt's answer
     * rows are later matched against, and uses up one attempt: 3 left becomes 2, and a null count
     * becomes 0. Otherwise returns false without saving.
     */
    @Override
    public boolean startTest(QuizStateEntity entity) {
        if (entity != null && entity.getStatus() == 0 && !isOverDue(entity)) {
            entity.setDeleted(false);
            entity.setDeletedByUser(false);
            entity.setStatus(1);
            entity.setReview(0);
            entity.setStartDate(System.currentTimeMillis());
            entity.setAttempts(entity.getAttempts() != null ? entity.getAttempts() - 1 : 0);
            entity.save();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Plain lookup with no finishing step, unlike getStateTx; empty when no record in the session
     * matches.
     */
    @Override
    public Optional<QuizStateEntity> getState(Integer studentId, Long quizId, Integer recordId) {
        return Optional.ofNullable(findState(studentId, quizId, recordId));
    }

    /**
     * Builds a new status-0 record for a retake only when canRetakeQuiz allows it. Settings come
     * from the current quiz params, while attempts left, total attempts, due date, course and
     * enrollment data are copied from the previous record unchanged; the attempt is used up later
     * by startTest. The session id is the previous record's session id, or its own id when it had
     * none, so retakes stay in one session.
     */
    @Override
    public Optional<QuizStateEntity> restartTest(Integer studentId, Long quizId, Integer authorId,
                                                 final List<Long> questions, QuizStateEntity previousState, QuizParams quizParams) {

        if (canRetakeQuiz(previousState)) {
            final QuizStateEntity currentState = ao.create(QuizStateEntity.class,
                    new DBParam("USER_ID", studentId),
                    new DBParam("AUTHOR", authorId),
                    new DBParam("QUIZ_ID", quizId),
                    new DBParam("STATUS", 0),
                    new DBParam("CORRECT", 0),
                    new DBParam("ANSWERS", 0));

            // Both lists start as the same comma-joined ids, e.g. [4, 9, 2] gives "4,9,2";
            // saveAnswer and skipQuestion later change only the working list.
            currentState.setQuestions(Joiner.on(',').join(questions));
            currentState.setAllQuestions(Joiner.on(',').join(questions));
            currentState.setTotal(questions.size());
            currentState.setTarget(quizParams.getTarget());
            currentState.setTimeLimit(quizParams.getTimeLimit());
            currentState.setAttempts(previousState.getAttempts());
            currentState.setAttemptsCount(previousState.getAttemptsCount());
            currentState.setShowRes(quizParams.isShowRes());
            currentState.setShowFeedback(quizParams.isShowFeedback());
            currentState.setSkip(quizParams.isSkip());
            currentState.setResubmit(quizParams.isResubmit());
            currentState.setRandom(quizParams.isRandom());
            currentState.setStartDate(System.currentTimeMillis());
            currentState.setSkipStartPage(quizParams.isSkipStartPage());
            currentState.setSelfEnrollment(previousState.getSelfEnrollment());
            currentState.setSessionId(
                    previousState.getSessionId() == null
                            ? previousState.getID()
                            : previousState.getSessionId()
            );
            currentState.setReview(0);
            currentState.setDeleted(false);
            currentState.setDeletedByUser(false);
            currentState.setDueDate(previousState.getDueDate());
            currentState.setCourseRecord(previousState.getCourseRecord());
            currentState.setCourseId(previousState.getCourseId());
            currentState.setEnrolledDate(previousState.getEnrolledDate());

            currentState.save();
            return Optional.of(currentState);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Finds the newest record and runs the finishing check with giveUp false, so an attempt that
     * timed out or passed its due date is closed and saved as a side effect of this read.
     */
    @Override
    public QuizStateEntity getStateTx(Integer studentId, Long quizId, Integer authorId, Integer recordId) {
        return finishTestTx(studentId, quizId, authorId, recordId, false);
    }

    /**
     * Same path as getStateTx: both go through finishTestTx and then finishTest.
     */
    @Override
    public QuizStateEntity getStateNoTx(final Integer studentId, final Long quizId, Integer authorId,
                                        Integer recordId) {
        return finishTestTx(studentId, quizId, authorId, recordId, false);
    }

    /**
     * With giveUp true a running attempt is closed even when time and due date still allow it;
     * returns the record found, or null when none matches.
     */
    @Override
    public QuizStateEntity finishTestTx(final Integer studentId, final Long quizId, final Integer authorId,
                                         final Integer recordId, final Boolean giveUp) {
        return finishTest(studentId, quizId, authorId, recordId, giveUp);
    }

    @Override
    public QuizStateEntity finishTestNoTx(Integer studentId, Long quizId, Integer authorId, Integer recordId,
                                          Boolean giveUp) {
        return finishTest(studentId, quizId, authorId, recordId, giveUp);
    }

    /**
     * Returns the head of the newest record's remaining-question list, or null when that list is
     * empty.
     */
    @Override
    public Long getNextQuestion(Integer studentId, Long quizId, Integer authorId, Integer recordId) {
        return getNextQuestion(findState(studentId, quizId, recordId));
    }

    /**
     * Creates the answer row for this question and attempt on the first visit and reuses it on
     * later visits. Either way the start time resets to now and the expected answers and option
     * order are stored comma-joined; saveAnswer grades against that stored string and uses the
     * start time to reject stale saves.
     */
    @Override
    public QuizAnswersEntity startAnswer(Integer studentId, Long quizId, Integer authorId, Long questionId,
                                         int questionVersion, long attempt, List<String> correctAnswers,
                                         List<Integer> sequence, Boolean reviewable) {
        QuizAnswersEntity[] entities = findAnswer(studentId, quizId, authorId, questionId,
                attempt);

        QuizAnswersEntity entity;

        if (entities.length == 0) {
            entity = ao.create(
                    QuizAnswersEntity.class,
                    new DBParam("USER_ID", studentId),
                    new DBParam("QUIZ_ID", quizId),
                    new DBParam("AUTHOR", authorId),
                    new DBParam("ATTEMPT", attempt),
                    new DBParam("PROGRESS", true),
                    new DBParam("REVIEWABLE", reviewable),
                    new DBParam("QUESTION_ID", questionId));
        } else {
            entity = entities[0];
        }

        entity.setStartTime(System.currentTimeMillis());
        entity.setPageVersion(questionVersion);
        entity.setCorrectAnswers(Joiner.on(",").join(correctAnswers));
        entity.setSequence(Joiner.on(",").join(sequence));
        entity.save();

        return entity;
    }

    /**
     * Expects startAnswer to have created the answer row for this attempt. Returns null when no
     * state matches or the save is stale; otherwise records the answer, updates the state's
     * counters and drops the question from the remaining list.
     */
    @Override
    public MutablePair<QuizStateEntity, QuizAnswersEntity> saveAnswer(final Integer studentId,
                                              final Long quizId,
                                              final Integer authorId,
                                              final Long questionId,
                                              final long attempt,
                                              final List<String> answers,
                                              final Integer recordId,
                                              final Long started,
                                              final Boolean isAutoCheckedFreeText) {

        QuizAnswersEntity entity = findAnswer(studentId, quizId, authorId, questionId, attempt)[0];
        QuizStateEntity stateEntity = findState(studentId, quizId, recordId);

        if (stateEntity == null) {
            return null;
        }

        // A null or non-positive started skips this check; e.g. started 1000 against a stored
        // start of 1500 means the question was reopened at 1500.
        if (started != null && started > 0 && !started.equals(entity.getStartTime())) {
            // The answer was restarted after this request's start time; ignore the stale save.
            return null;
        }

        // An end time means an earlier save; this decides whether the answer and review counters
        // are raised again below.
        final boolean wasAnswered = entity.getEndTime() != null;
        if (wasAnswered && !Boolean.TRUE.equals(stateEntity.getResubmit())) {
            // Already answered and resubmitting is off: keep the stored result.
            return new MutablePair<>(stateEntity, entity);
        }

        // Kept so the correct count can be taken back if a resubmission turns a right answer
        // wrong.
        final boolean wasCorrect = Boolean.TRUE.equals(entity.getCorrect());

        entity.setEndTime(System.currentTimeMillis());
        entity.setAnswers(Joiner.on(",").join(answers));

        // Reviewable answers are not graded here: their correctness stays as stored, and only the
        // first save adds one to the state's pending-review count, which reviewAnswer later
        // lowers.
        if (!Boolean.TRUE.equals(entity.getReviewable())) {
            final List<String> correct = Lists.newArrayList(entity.getCorrectAnswers().split(","));
            // An empty stored string splits to [""]; removing that entry leaves an empty expected
            // set.
            correct.remove("");

            // Free text is matched after lowercasing and URL-encoding the first answer, so
            // expected values must be stored in that form: "New York" becomes "new+york". Any
            // exception, such as an empty answers list, counts as wrong.
            if (isAutoCheckedFreeText) {
                try {
                    entity.setCorrect(
                            correct.contains(URLEncoder.encode(answers.get(0).toLowerCase(),
                                    StandardCharsets.UTF_8.toString()))
                    );
                } catch (Exception e) {
                    entity.setCorrect(false);
                }
            } else {
                // Two-way containment ignoring order: expected "a,c" with answers [c, a] is
                // correct, while [a] or [a, c, d] is not. Repeated entries are not counted.
                entity.setCorrect(correct.containsAll(answers) && answers.containsAll(correct));
            }
        } else if (!wasAnswered) {
            stateEntity.setReview(stateEntity.getReview() + 1);
        }
        entity.setProgress(false);
        entity.save();

        if (!wasAnswered) {
            stateEntity.setAnswers(stateEntity.getAnswers() + 1);
        }

        // The state's end date follows the latest saved answer.
        stateEntity.setEndDate(entity.getEndTime());

        // Net change to the correct count: a first right answer adds 1, a resubmission from right
        // to wrong gives -1 + 0 = -1, wrong to right gives 0 + 1 = 1, and right to right gives -1
        // + 1 = 0.
        int result = wasAnswered && wasCorrect ? -1 : 0;
        result += entity.getCorrect() != null && entity.getCorrect() ? 1 : 0;
        stateEntity.setCorrect(stateEntity.getCorrect() + result);

        // Skips blank pieces so an empty string yields no ids; the remove below takes a Long, so
        // it removes by value, not by index.
        List<Long> questions = new ArrayList<>();
        for (String question : StringUtils.defaultString(stateEntity.getQuestions()).split(",")) {
            if (!question.isEmpty()) {
                questions.add(Long.valueOf(question));
            }
        }
        questions.remove(questionId);
        stateEntity.setQuestions(Joiner.on(",").join(questions));

        // With resubmit on, the record stays open after the last question so answers can still
        // change; otherwise an empty list finishes it with status 2.
        if (questions.isEmpty() && (stateEntity.getResubmit() == null || !stateEntity.getResubmit())) {
            stateEntity.setStatus(2);
        }

        stateEntity.save();

        return new MutablePair<>(stateEntity, entity);
    }

    /**
     * Applies a reviewer's verdict to one answer and keeps the state's counters in step; when the
     * stored verdict already matches, nothing changes and null is returned. From unreviewed (null)
     * the pending-review count drops by one; from true to false the correct count drops by one; a
     * true verdict then adds one, so false to true and null to true each net +1. The state is
     * looked up by record id alone.
     */
    @Override
    public QuizStateEntity reviewAnswer(Integer userId, Long quizId, Long questionId,
                                        Long attempt, Boolean correct, Integer stateId, String reviewerKey) {
        QuizAnswersEntity answersEntity = getAnswer(userId, quizId, questionId, attempt);

        if (answersEntity.getCorrect() != null && answersEntity.getCorrect() == correct) {
            return null;
        }

        QuizStateEntity stateEntity = getStateTx(stateId);
        if (answersEntity.getCorrect() == null) {
            stateEntity.setReview(stateEntity.getReview() - 1);
        } else if (!correct) {
            stateEntity.setCorrect(stateEntity.getCorrect() - 1);
        }
        answersEntity.setCorrect(correct);
        answersEntity.setReviewer(reviewerKey);
        answersEntity.save();

        if (correct) {
            stateEntity.setCorrect(stateEntity.getCorrect() + 1);
        }

        stateEntity.save();

        return stateEntity;
    }

    /**
     * Acts only when the record allows skipping or resubmitting. An answer still in progress gets
     * progress cleared to null and its time so far added to wasted time. The remaining list is
     * then rotated: with no nextId, skipping 5 in "5,7,9" gives "7,9,5"; with nextId 9 the list
     * turns until 9 leads, giving "9,5,7". An empty list or a nextId not in it leaves the list
     * unchanged.
     */
    @Override
    public void skipQuestion(Integer studentId, Long quizId, Integer authorId, Long questionId,
                             long attempt, Integer recordId, Long nextId) {
        QuizAnswersEntity entity = findAnswer(studentId, quizId, authorId, questionId, attempt)[0];

        QuizStateEntity stateEntity = findState(studentId, quizId, recordId);

        if ((stateEntity.getSkip() != null && stateEntity.getSkip())
                || (stateEntity.getResubmit() != null && stateEntity.getResubmit())) {
            if (entity.getProgress() != null && entity.getProgress()) {
                entity.setProgress(null);
                long wastedTime = entity.getWastedTime() == null ? 0 : entity.getWastedTime();
                wastedTime += System.currentTimeMillis() - entity.getStartTime();
                entity.setWastedTime(wastedTime);
                entity.save();
            }

            List<Long> questions = new ArrayList<>();
            for (String question : StringUtils.defaultString(stateEntity.getQuestions()).split(",")) {
                if (!question.isEmpty()) {
                    questions.add(Long.valueOf(question));
                }
            }
            if (questions.isEmpty() || (nextId != null && !questions.contains(nextId))) {
                return;
            } else if (nextId == null) {
                questions.remove(questionId);
                questions.add(questionId);
            } else {
                // Ends because the contains check above ensures nextId is in the list.
                while (!nextId.equals(questions.get(0))) {
                    Long id = questions.get(0);
                    questions.remove(id);
                    questions.add(id);
                }
            }

            stateEntity.setQuestions(Joiner.on(",").join(questions));

            if (questions.isEmpty()) {
                stateEntity.setStatus(2);
            }

            stateEntity.save();
        }
    }

    /**
     * Saved answers to one question in this quiz from records that are finished and not flagged
     * deleted; see findAnswers.
     */
    @Override
    public List<QuizAnswersEntity> getAnswers(Long quizId, Long questionId) {
        return findAnswers(quizId, questionId);
    }

    /**
     * Same as the two-argument form but across every quiz.
     */
    @Override
    public List<QuizAnswersEntity> getAnswers(Long questionId) {
        return findAnswers(null, questionId);
    }

    /**
     * Non-deleted records of a quiz, newest start first, limited to the given students unless the
     * list is empty, in which case every student's records are returned. The student ids are
     * joined straight into the SQL text. Each record passes through finishTest first, so this read
     * can close expired attempts and send completion notices.
     */
    @Override
    public List<QuizStateEntity> getStates(Long quizId, List<Integer> studentIds) {
        Query query;
        if (studentIds.isEmpty()) {
            query = Query.select().where("QUIZ_ID = ? AND (DELETED IS NULL OR DELETED = ?)",
                    quizId, Boolean.FALSE);
        } else {
            query = Query.select().where("QUIZ_ID = ? AND (DELETED IS NULL OR DELETED = ?) AND USER_ID IN ("
                    + Joiner.on(',').join(studentIds) + ")", quizId, Boolean.FALSE);
        }
        final QuizStateEntity[] entities = ao.find(QuizStateEntity.class, query.order("START_DATE DESC"));
        final List<QuizStateEntity> entityList = new ArrayList<>();
        for (QuizStateEntity entity : entities) {
            finishTest(entity, false);
            entityList.add(entity);
        }
        return entityList;
    }

    /**
     * A user's own non-course records that neither the user nor an author deleted, newest first,
     * each run through finishTest as in getStates.
     */
    @Override
    public List<QuizStateEntity> getUserStates(String userKey) {
        final List<QuizStateEntity> entityList = new ArrayList<>();
        final QuizStateEntity[] entities = ao.find(QuizStateEntity.class,
                Query.select().where("USER_ID = ? AND COURSE_ID IS NULL AND (DELETED_BY_USER IS NULL OR DELETED_BY_USER = ?) " +
                                "AND (DELETED IS NULL OR DELETED = ?)",
                        userEntityService.getUserId(userKey), Boolean.FALSE, Boolean.FALSE)
                        .order("START_DATE DESC"));
        for (QuizStateEntity entity : entities) {
            finishTest(entity, false);
            entityList.add(entity);
        }
        return entityList;
    }

    /**
     * Unlike getUserStates this ignores the user's own deletion flag and does not run the
     * finishing check.
     */
    @Override
    public List<QuizStateEntity> getUserActualStates(String userKey, Long quizId) {
        return Lists.newArrayList(ao.find(QuizStateEntity.class,
                Query.select().where("USER_ID = ? AND QUIZ_ID = ? AND COURSE_ID IS NULL AND" +
                                " (DELETED IS NULL OR DELETED = ?)", userEntityService.getUserId(userKey),
                        quizId, Boolean.FALSE).order("START_DATE DESC")));
    }

    /**
     * Streams only the listed columns and collects user ids of non-deleted, non-course records; a
     * user with several retakes appears once.
     */
    @Override
    public Set<Integer> getQuizActualEnrolledUserIds(Long quizId) {
        final Set<Integer> ids = new HashSet<>();
        ao.stream(QuizStateEntity.class, Query.select(
                "ID,QUIZ_ID,COURSE_ID,DELETED,USER_ID").where("QUIZ_ID = ? AND COURSE_ID IS NULL AND (DELETED IS NULL OR DELETED = ?)", quizId, false), new EntityStreamCallback<QuizStateEntity, Integer>() {
            @Override
            public void onRowRead(QuizStateEntity entity) {
                ids.add(entity.getUserId());
            }
        });
        return ids;
    }

    /**
     * Soft-deletes records in slices of ENTITY_DELETE_LIMIT ids, where each id matches the record
     * itself or every record in its session. Records in status 0 or 1 move to status 3; finished
     * ones keep their status. With 250 ids the slices are 0–100, 100–200 and 200–250, and the loop
     * ends after the 50-id slice; with exactly 200 ids the third slice is empty and breaks.
     */
    @Override
    public void delete(Long quizId, List<Integer> ids) {
        int part = 0;
        List<Integer> idsSubList;

        do {
            idsSubList = getSubList(part, ids);
            if (idsSubList.isEmpty()) {
                break;
            }

            for (QuizStateEntity entity : ao.find(
                    QuizStateEntity.class, Query.select().where(
                            "QUIZ_ID = ? AND (DELETED IS NULL OR DELETED = ?)" +
                            " AND (ID IN("+NumberHelper.joinNumbersByComma(idsSubList)+") OR" +
                            " SESSION_ID IN ("+NumberHelper.joinNumbersByComma(idsSubList)+"))", quizId, false))) {

                if (entity.getStatus() == 0 || entity.getStatus() == 1) {
                    entity.setStatus(3);
                }

                entity.setDeleted(true);
                entity.save();
            }
            part++;
        } while (idsSubList.size() >= ENTITY_DELETE_LIMIT);
    }

    /**
     * Recomputes due dates for every non-deleted record of the quiz; the private updateDueDate
     * decides what is returned.
     */
    @Override
    public Map<QuizStateEntity, DueDateChanges> updateDueDate(Long quizId, String dueDate, String dueDays) {
        final QuizStateEntity[] entities = ao.find(QuizStateEntity.class,
                Query.select().where("QUIZ_ID = ? AND (DELETED IS NULL OR DELETED = ?)", quizId, Boolean.FALSE));
        return updateDueDate(entities, dueDate, dueDays);
    }

    /**
     * Unlike the quiz-wide form, this query does not skip deleted records; the per-id results are
     * merged into one map.
     */
    @Override
    public Map<QuizStateEntity, DueDateChanges> updateDueDate(Long quizId, String dueDate, String dueDays,
                                                              List<Integer> ids) {
        Map<QuizStateEntity, DueDateChanges> updatedAttempts = new HashMap<>();
        for (Integer id : ids) {
            // matches both the attempt itself and its whole attempt session
            final QuizStateEntity[] entities = ao.find(QuizStateEntity.class,
                    Query.select().where("(ID = ? OR SESSION_ID = ?) AND QUIZ_ID = ?", id, id, quizId));
            updatedAttempts.putAll(updateDueDate(entities, dueDate, dueDays));
        }
        return updatedAttempts;
    }

    /**
     * Sets the new total on every non-deleted record and reports one record per session that
     * gained attempts. Records without a session id, or whose total fell or stayed, are still
     * updated but left out of the map.
     */
    @Override
    public Map<QuizStateEntity, Integer> updateAttempts(Long quizId, Integer attempts) {
        Map<QuizStateEntity, Integer> updatedAttempts = new HashMap<>();
        Set<Integer> updatedIds = new HashSet<>();

        final QuizStateEntity[] entities = ao.find(QuizStateEntity.class,
                Query.select().where("QUIZ_ID = ? AND (DELETED IS NULL OR DELETED = ?)", quizId, Boolean.FALSE));

        for (QuizStateEntity entity : entities) {
            Integer addedAttempts = updateAttempts(entity, attempts);
            if (addedAttempts > 0 && entity.getSessionId() != null && !updatedIds.contains(entity.getSessionId())) {
                updatedAttempts.put(entity, addedAttempts);
                updatedIds.add(entity.getSessionId());
            }
        }
        return updatedAttempts;
    }

    /**
     * Resolves each user key to an id, then adds attempts to every non-deleted record of that user
     * in the quiz; the record reported is the newest by start date.
     */
    @Override
    public List<QuizStateEntity> addUsersAttempts(Long quizId, Integer attempts, List<String> userKeys) {
        final List<Integer> studentIds = new ArrayList<>();
        for (String userKey : userKeys) {
            studentIds.add(userEntityService.getUserId(userKey));
        }

        final List<QuizStateEntity> updatedEntities = new ArrayList<>();

        for (Integer studentId : studentIds) {
            final QuizStateEntity[] entities = ao.find(QuizStateEntity.class,
                    Query.select().where("QUIZ_ID = ? AND USER_ID = ?", quizId, studentId)
                            .order("START_DATE DESC"));
            if (addAttempts(entities, attempts)) {
                updatedEntities.add(entities[0]);
            }
        }
        return updatedEntities;
    }

    /**
     * Like addUsersAttempts but matched by record or session id; this query has no ordering, so
     * the reported record is whichever the database returns first.
     */
    @Override
    public List<QuizStateEntity> addRecordsAttempts(Long quizId, Integer attempts, List<Integer> ids) {
        final List<QuizStateEntity> updatedEntities = new ArrayList<>();

        for (Integer id : ids) {
            // matches both the attempt itself and its whole attempt session
            final QuizStateEntity[] entities = ao.find(QuizStateEntity.class,
                    Query.select().where("(ID = ? OR SESSION_ID = ?) AND QUIZ_ID = ?", id, id, quizId));
            if (addAttempts(entities, attempts)) {
                updatedEntities.add(entities[0]);
            }
        }
        return updatedEntities;
    }

    /**
     * Hides sessions from the user's own list by setting the user deletion flag; the USER_ID
     * condition leaves other users' records untouched even if their ids are passed.
     */
    @Override
    public void deleteByUser(String userKey, List<Integer> ids) {
        final int userId = userEntityService.getUserId(userKey);
        for (int id : ids) {
            // matches both the attempt itself and its whole attempt session
            for (QuizStateEntity entity: ao.find(QuizStateEntity.class,
                    Query.select().where("(ID = ? OR SESSION_ID = ?) AND USER_ID = ?", id, id, userId))) {
                entity.setDeletedByUser(true);
                entity.save();
            }
        }
    }

    /**
     * Saved answers (end time above 0) of one attempt, in ascending id order.
     */
    @Override
    public QuizAnswersEntity[] getAnswers(final Integer userId, final Long quizId, final long attempt) {
        return ao.find(QuizAnswersEntity.class,
                Query.select().where("USER_ID = ? AND QUIZ_ID = ? AND ATTEMPT = ? AND END_TIME > 0", userId, quizId, attempt)
                        .order("ID ASC"));
    }

    /**
     * Unlike findAnswer this does not filter by author; null when no row matches.
     */
    @Override
    public QuizAnswersEntity getAnswer(final Integer userId,
                              final Long quizId,
                              final Long questionId,
                              final long attempt) {
        QuizAnswersEntity[] entities = ao.find(QuizAnswersEntity.class, Query.select().where("USER_ID = ? AND QUIZ_ID = ? AND QUESTION_ID = ? AND ATTEMPT = ?",
                userId, quizId, questionId, attempt).limit(1));

        return entities.length == 0 ? null : entities[0];
    }

    /**
     * Makes this answer the watched one for its attempt. The previously watched row is closed
     * first, then the span between this row's last start and end is added to wasted time, and both
     * times reset to now so the next span starts here. Example: start 1000, end 4000 and wasted
     * 500 give wasted 3500.
     */
    @Override
    public void startWatchingQuestion(QuizAnswersEntity entity) {

        // Stop watching the question previously watched in this attempt.
        stopWatchingQuestion(entity.getUserId(), entity.getQuizId(), entity.getAttempt());

        long wastedTime = entity.getWastedTime() == null ? 0 : entity.getWastedTime();
        wastedTime += entity.getEndTime() - entity.getStartTime();
        entity.setWastedTime(wastedTime);
        entity.setStartTime(System.currentTimeMillis());
        entity.setEndTime(System.currentTimeMillis());
        entity.setWatching(true);
        entity.save();
    }

    /**
     * Looks up by record id only, with no user or quiz filter and no finishing step.
     */
    @Override
    public QuizStateEntity getStateTx(final Integer recordId) {
        return ao.find(QuizStateEntity.class, Query.select().where("ID = ?", recordId).limit(1))[0];
    }

    /**
     * Hard delete, unlike delete and deleteByUser, which only set flags.
     */
    @Override
    public void remove(QuizStateEntity entity) {
        ao.delete(entity);
    }

    /**
     * Given a session's first record id, returns it with every record sharing that session, newest
     * first.
     */
    @Override
    public List<QuizStateEntity> findAttempts(Integer recordId) {
        final QuizStateEntity[] entities = ao.find(QuizStateEntity.class,
                Query.select().where("ID = ? OR SESSION_ID = ?", recordId, recordId).order("START_DATE DESC"));

        return Arrays.asList(entities);
    }

    /**
     * Records with at least one answer that are running or finished (status 1 or 2), newest first;
     * a null course id limits the search to non-course records, otherwise to that course.
     */
    @Override
    public QuizStateEntity[] findStatesForReview(Long quizId, Long courseId) {
        Query query = Query.select();
        if (courseId == null) {
            query = query.where("QUIZ_ID = ? AND (STATUS = 1 OR STATUS = 2) AND ANSWERS > 0 AND COURSE_ID IS NULL " +
                    "AND (DELETED IS NULL OR DELETED = ?)", quizId, false);
        } else {
            query = query.where("QUIZ_ID = ? AND COURSE_ID = ? AND (STATUS = 1 OR STATUS = 2) AND ANSWERS > 0" +
                    " AND (DELETED IS NULL OR DELETED = ?)", quizId, courseId, false);
        }
        return ao.find(QuizStateEntity.class, query.order("START_DATE DESC"));
    }

    /**
     * True when the quiz, by its current params rather than the record's copy, allows a retake
     * only on failure and this record has answers awaiting review or has reached its target, which
     * makes canRetakeQuiz refuse. With target 8, a score of 8 gives true; 7 with no pending
     * reviews gives false.
     */
    @Override
    public boolean isRetakeOnFail(QuizStateEntity entity) {
        return quizMacroManager.getQuizParams(entity.getQuizId()).isRetakeOnFail()
                && ((entity.getReview() != null && entity.getReview() > 0)
                || entity.getCorrect() >= entity.getTarget());
    }

    /**
     * The session key is the session id, or the record's own id when none is set; any record of
     * that session for the same user and quiz with a later start date means this one is not the
     * latest.
     */
    @Override
    public boolean isLatestAttempt(QuizStateEntity entity) {
        final Integer sessionId = entity.getSessionId() != null ?
                entity.getSessionId() :
                entity.getID();

        final QuizStateEntity[] states =
                ao.find(QuizStateEntity.class, Query.select().where
                        ("SESSION_ID = ? AND USER_ID = ? AND QUIZ_ID = ? AND START_DATE > ?",
                                sessionId, entity.getUserId(), entity.getQuizId(), entity.getStartDate())
                                .limit(1));

        return states.length == 0;
    }

    @Override
    public boolean canRetake(QuizStateEntity entity) {
        return canRetakeQuiz(entity);
    }

    /**
     * Every check must hold: attempts left, status 2, not deleted unless it belongs to a course,
     * not overdue, not marked completed, not blocked by isRetakeOnFail, and no newer record in the
     * session. Evaluation stops at the first failure, so a null entity never reaches the later
     * checks and the query in isLatestAttempt runs last.
     */
    private boolean canRetakeQuiz(QuizStateEntity entity) {
        return entity != null
                && entity.getAttempts() > 0
                && entity.getStatus() == 2
                && (isNotDeleted(entity) || entity.getCourseId() != null)
                && !isOverDue(entity)
                && !isCompleted(entity)
                && !isRetakeOnFail(entity)
                && isLatestAttempt(entity);
    }

    /**
     * Both bounds are clamped to the list size, so a part past the end yields an empty view, which
     * ends the loop in delete; the result is a subList view of ids.
     */
    private List<Integer> getSubList(int part, List<Integer> ids) {
        int start = Math.min(part * ENTITY_DELETE_LIMIT, ids.size());
        int end = Math.min((part + 1) * ENTITY_DELETE_LIMIT, ids.size());

        return ids.subList(start, end);
    }

    /**
     * recordId may be a record id or a session id; the newest match by start date is returned, so
     * a session's first id finds its current retake. Null when nothing matches.
     */
    private QuizStateEntity findState(final Integer userId,
                                      final Long quizId,
                                      final Integer recordId) {

        final QuizStateEntity[] entities = ao.find(QuizStateEntity.class,
                    Query.select().where("(ID = ? OR SESSION_ID = ?) AND USER_ID = ? AND QUIZ_ID = ?",
                    recordId, recordId, userId, quizId).order("START_DATE DESC").limit(1));
        return entities.length == 0 ? null : entities[0];
    }

    /**
     * At most one row, matching the author too; saveAnswer and skipQuestion take [0] and so need
     * startAnswer to have created it.
     */
    private QuizAnswersEntity[] findAnswer(Integer userId, Long quizId, Integer authorId, Long questionId, long attempt) {
        return ao.find(QuizAnswersEntity.class, Query.select().where("USER_ID = ? AND QUIZ_ID = ? AND AUTHOR = ? AND QUESTION_ID = ? AND ATTEMPT = ?",
                userId, quizId, authorId, questionId, attempt).limit(1));
    }

    /**
     * Acts only on active records. A running record (status 1) that timed out, passed its due date
     * or is given up is closed: the watched answer is stopped, any answer row for the head
     * question is deleted since that question is still unanswered in the remaining list, and
     * status becomes 2. An unstarted record that is overdue moves to status 4, which updateDueDate
     * sets back to 0 when the due date moves later.
     */
    private void finishTest(final QuizStateEntity entity, final Boolean giveUp) {
        if (entity != null && Status.isActive(entity)) {
            final boolean overDue = isOverDue(entity);
            final boolean timeOut = isTimeOut(entity);

            if (entity.getStatus() == 1 && (timeOut || overDue || giveUp)) {
                stopWatchingQuestion(entity.getUserId(), entity.getQuizId(), entity.getStartDate());

                final Long qid = getNextQuestion(entity);

                if (qid != null) {
                    final QuizAnswersEntity[] answersEntities = findAnswer(entity.getUserId(), entity.getQuizId(),
                            entity.getAuthor(), qid, entity.getStartDate());
                    if (answersEntities.length > 0) {
                        ao.delete(answersEntities);
                    }
                }

                entity.setStatus(2);

                // Timeout takes precedence over overdue: start 10000 with a 600000 limit ends at
                // 610000; overdue alone ends at the due date; give-up ends now.
                if (timeOut) {
                    entity.setEndDate(entity.getStartDate() + entity.getTimeLimit());
                } else if (overDue) {
                    entity.setEndDate(entity.getDueDate());
                } else {
                    entity.setEndDate(System.currentTimeMillis());
                }

                entity.save();

                // A failure to notify is only logged and does not undo the saved status.
                try {
                    final QuizHelper quizHelper = (QuizHelper) applicationContext.getBean("quiz-helper");
                    quizHelper.notifyOnCompletion(entity, new QuizFinishedStatus(entity, timeOut, overDue));
                } catch (Exception e) {
                    log.error("Fail to notify quiz authors", e);
                }

            } else if (entity.getStatus() == 0 && overDue) {
                entity.setStatus(4);
                entity.save();
            }
        }
    }

    /**
     * Splitting an empty string gives [""], hence the isEmpty check; null questions count as
     * empty.
     */
    private Long getNextQuestion(QuizStateEntity entity) {
        final String[] questions = StringUtils.defaultString(entity.getQuestions()).split(",");
        if (questions.length == 0 || questions[0].isEmpty()) {
            return null;
        } else {
            return Long.valueOf(questions[0]);
        }
    }

    /**
     * Sets the total number of attempts and shifts the remaining attempts by the difference
     * from the previous total.
     **/
    private int updateAttempts(QuizStateEntity entity, Integer attempts) {
        // Example: total 3 with 1 left and a new total of 5 adds 2, leaving 3; a new total of 2
        // adds -1, leaving 0. When the old total is null only the total is set and 0 is returned;
        // deleted records are skipped.
        int addedAttempts = 0;
        if (isNotDeleted(entity)) {
            if (entity.getAttemptsCount() != null) {
                addedAttempts = attempts - entity.getAttemptsCount();
                entity.setAttempts(entity.getAttempts() + addedAttempts);
            }
            entity.setAttemptsCount(attempts);
            entity.save();
        }
        return addedAttempts;
    }

    /**
     * Adds attempts to every non-deleted record passed in, older retakes of the session included,
     * and raises the total too unless it is null or Integer.MAX_VALUE. Records with 2000000000 or
     * more attempts left are skipped. Returns true when any record was saved.
     */
    private boolean addAttempts(QuizStateEntity[] entities, Integer attempts) {
        boolean updated = false;
        for (QuizStateEntity entity : entities) {
            if (isNotDeleted(entity) && entity.getAttempts() < 2000000000){
                entity.setAttempts(entity.getAttempts() + attempts);
                if (entity.getAttemptsCount() != null && entity.getAttemptsCount() != Integer.MAX_VALUE){
                    entity.setAttemptsCount(entity.getAttemptsCount() + attempts);
                }
                updated = true;
                entity.save();
            }
        }
        return updated;
    }

    /**
     * A null flag counts as not deleted.
     */
    private boolean isNotDeleted(QuizStateEntity entity) {
        return entity.getDeleted() == null
                || !entity.getDeleted();
    }

    /**
     * A null flag counts as not completed.
     */
    private boolean isCompleted(QuizStateEntity entity) {
        return entity.getCompleted() != null
                && entity.getCompleted();
    }

    /**
     * A null due date never counts as overdue.
     */
    private boolean isOverDue(QuizStateEntity entity) {
        return entity.getDueDate() != null
                && DueDateHelper.isOverdue(entity.getDueDate());
    }

    /**
     * A limit of 0 or less means no time limit; start 1000 with limit 600 times out once the clock
     * passes 1600.
     */
    private boolean isTimeOut(QuizStateEntity entity) {
        return entity.getTimeLimit() > 0 && entity.getStartDate() + entity.getTimeLimit() < System.currentTimeMillis();
    }

    /**
     * Closes the answer row marked as watched for this attempt, if any, by stamping its end time;
     * startWatchingQuestion later adds end minus start to that row's wasted time.
     */
    private void stopWatchingQuestion(Integer userId, Long quizId, long attempt) {
        QuizAnswersEntity[] entities = ao.find(QuizAnswersEntity.class,
                Query.select().where("USER_ID = ? AND QUIZ_ID = ? AND ATTEMPT = ? AND WATCHING = ?",
                        userId, quizId, attempt, true).limit(1));

        if (entities.length == 1) {
            entities[0].setEndTime(System.currentTimeMillis());
            entities[0].setWatching(false);
            entities[0].save();
        }
    }

    /**
     * The record id exists right after ao.create, so the new record becomes the root of its own
     * session. Attempts left and the total both start at the quiz's attempt count, and the start
     * and enrollment dates are both now.
     */
    private QuizStateEntity createRecord(final Integer studentId, final Long quizId, final Integer authorId,
                                         final List<Long> questions, final QuizParams params, final Long dueDate,
                                         final Boolean selfEnrollment, final Long courseId,
                                         final Integer courseRecord) {
        final QuizStateEntity entity = ao.create(QuizStateEntity.class,
                new DBParam("USER_ID", studentId),
                new DBParam("AUTHOR", authorId),
                new DBParam("QUIZ_ID", quizId),
                new DBParam("STATUS", 0),
                new DBParam("CORRECT", 0),
                new DBParam("ANSWERS", 0));

        final String rawQuestions = Joiner.on(',').join(questions);

        entity.setQuestions(rawQuestions);
        entity.setAllQuestions(rawQuestions);
        entity.setTotal(questions.size());
        entity.setTarget(params.getTarget());
        entity.setTimeLimit(params.getTimeLimit());
        entity.setAttempts(params.getAttempts());
        entity.setAttemptsCount(params.getAttempts());
        entity.setShowRes(params.isShowRes());
        entity.setShowFeedback(params.isShowFeedback());
        entity.setSkip(params.isSkip());
        entity.setResubmit(params.isResubmit());
        entity.setRandom(params.isRandom());
        entity.setStartDate(System.currentTimeMillis());
        entity.setSkipStartPage(params.isSkipStartPage());
        entity.setSelfEnrollment(selfEnrollment);
        entity.setSessionId(entity.getID());
        entity.setDueDate(dueDate);
        entity.setCourseId(courseId);
        entity.setCourseRecord(courseRecord);
        entity.setEnrolledDate(System.currentTimeMillis());

        entity.save();

        return entity;
    }

    /**
     * Finds the newest record for the user, quiz and record or session id, applies the finishing
     * check and returns it, possibly null.
     */
    private QuizStateEntity finishTest(final Integer studentId, final Long quizId, final Integer authorId,
                                    final Integer recordId, final Boolean giveUp) {
        QuizStateEntity entity = findState(studentId, quizId, recordId);

        finishTest(entity, giveUp);

        return entity;
    }

    /**
     * Joins each answer to the state whose start date equals the answer's attempt value, keeping
     * saved answers (progress false) of records past status 1 that are not flagged deleted; a null
     * quiz id drops the quiz filter.
     */
    private List<QuizAnswersEntity> findAnswers(Long quizId, Long questionId) {
        final Query query = Query.select()
                .alias(QuizAnswersEntity.class, "answer")
                .alias(QuizStateEntity.class, "state")
                .join(QuizStateEntity.class, "answer.ATTEMPT = state.START_DATE");
        if (quizId != null) {
            query.where("answer.QUIZ_ID = ? AND answer.QUESTION_ID = ? AND answer.PROGRESS = ? " +
                    "AND state.STATUS > ? AND NOT state.DELETED = ?",
                    quizId, questionId, false, 1, true);
        } else {
            query.where("answer.QUESTION_ID = ? AND answer.PROGRESS = ? AND state.STATUS > ? AND NOT state.DELETED = ?",
                    questionId, false, 1, true);
        }
        return Lists.newArrayList(ao.find(QuizAnswersEntity.class, query));
    }

    /**
     * For each record, resolves the user (external users get null), computes the new due date from
     * the given date or from days counted from enrollment (the start date when enrollment is
     * unset), and acts only when it differs from the stored date, null included. A new date that
     * is already past closes the record through finishTest and is not reported; otherwise a
     * status-4 record reopens to 0 and the record is reported with its old and new formatted
     * dates.
     */
    private Map<QuizStateEntity, DueDateChanges> updateDueDate(QuizStateEntity[] entities, String dueDate,
                                                               String dueDays) {
        Map<QuizStateEntity, DueDateChanges> updatedAttempts = new HashMap<>();
        Set<Integer> ids = new HashSet<>();
        for (QuizStateEntity entity : entities) {
            final UserEntity userEntity = userEntityService.getUser(entity.getUserId());
            final ConfluenceUser user = userEntity.getExternal() ?
                    null :
                    userAccessor.getUserByKey(new UserKey(userEntity.getKey()));

            final Long enrolledDate = entity.getEnrolledDate() == null ?
                    entity.getStartDate() :
                    entity.getEnrolledDate();

            final Long userDueDate = dueDateHelper.getUserDueDate(user, DueDateHelper
                    .parseDueDate(dueDate, dueDays, enrolledDate));

            if ((userDueDate != null && !userDueDate.equals(entity.getDueDate()))
                    || (entity.getDueDate() != null && !entity.getDueDate().equals(userDueDate))) {
                DueDateChanges dueDateChanges = new DueDateChanges(dueDateHelper.formatDueDate(entity.getDueDate(), user),
                        dueDateHelper.formatDueDate(userDueDate, user));
                entity.setDueDate(userDueDate);

                if (userDueDate != null && DueDateHelper.isOverdue(userDueDate)) {
                    finishTest(entity, false);
                } else {
                    if (entity.getStatus() == 4) {
                        entity.setStatus(0);
                    }
                    // Records without a session id are always reported; the set keeps further
                    // records of a session already seen out of the map.
                    if (entity.getSessionId() == null || !ids.contains(entity.getSessionId())) {
                        updatedAttempts.put(entity, dueDateChanges);
                        ids.add(entity.getSessionId());
                    }
                }
                entity.save();
            }
        }
        return updatedAttempts;
    }
}
