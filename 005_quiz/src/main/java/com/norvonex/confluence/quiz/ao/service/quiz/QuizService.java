/*
 * Declares the operations on quiz attempt states (QuizStateEntity) and their per-question answers
 * (QuizAnswersEntity). These cover creating and starting attempts, moving through questions,
 * saving, skipping and reviewing answers, and bulk changes to due dates, attempts and enrolments.
 * Most methods carry the Active Objects @Transactional mark, which asks for the call to run inside
 * a database transaction when it goes through the component. getStateNoTx, finishTestNoTx,
 * isRetakeOnFail and canRetake lack the mark, so they run within whatever transaction their caller
 * holds. A caller that already has a transaction can pick the NoTx lookup or finish instead of the
 * Tx one.
 */
package com.norvonex.confluence.quiz.ao.service.quiz;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.DueDateChanges;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.manager.QuizHelper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.MutablePair;

public interface QuizService {
    @Transactional
    List<QuizStateEntity> setTests(Long quizId, Integer userId, QuizParams settings, List<QuizHelper.RecordParams> records);

    @Transactional
    QuizStateEntity setTest(Integer userId, Long quizId, Integer testId, List<Long> questions,
                            QuizParams settings, Long courseId, Boolean review, Long reviewId, Integer index);

    @Transactional
    boolean startTest(QuizStateEntity state);

    @Transactional
    Optional<QuizStateEntity> getState(Integer userId, Long quizId, Integer testId);

    @Transactional
    Optional<QuizStateEntity> restartTest(Integer userId, Long quizId, Integer id, List<Long> questions, QuizStateEntity state, QuizParams settings);

    @Transactional
    QuizStateEntity getStateTx(Integer userId, Long quizId, Integer id, Integer index);

    QuizStateEntity getStateNoTx(Integer userId, Long quizId, Integer id, Integer index);

    /**
     * This overload finds a state by its own integer id alone, with no user, quiz or index.
     */
    @Transactional
    QuizStateEntity getStateTx(Integer stateId);

    @Transactional
    void remove(QuizStateEntity state);

    @Transactional
    QuizStateEntity finishTestTx(Integer userId, Long quizId, Integer testId, Integer index, Boolean review);

    /**
     * Unannotated twin of finishTestTx; the two differ only in whether a transaction is declared
     * for the call.
     */
    QuizStateEntity finishTestNoTx(Integer userId, Long quizId, Integer testId, Integer index, Boolean review);

    @Transactional
    Long getNextQuestion(Integer userId, Long quizId, Integer testId, Integer index);

    @Transactional
    QuizAnswersEntity startAnswer(Integer userId, Long quizId, Integer testId, Long questionId, int type, long timeToSolve, List<String> question, List<Integer> answer, Boolean review);

    /**
     * Returns the state and the answer together as one mutable pair, so the caller gets both
     * entities touched by the save from a single call.
     */
    @Transactional
    MutablePair<QuizStateEntity, QuizAnswersEntity> saveAnswer(Integer userId, Long quizId, Integer testId, Long questionId, long timeToSolve, List<String> userAnswer, Integer index, Long courseId, Boolean review);

    @Transactional
    QuizStateEntity reviewAnswer(Integer userId, Long quizId, Long answerId, Long questionId, Boolean approved, Integer index, String comment);

    @Transactional
    void skipQuestion(Integer userId, Long quizId, Integer testId, Long questionId, long timeToSolve, Integer index, Long courseId);

    @Transactional
    List<QuizAnswersEntity> getAnswers(Long quizId, Long stateId);

    @Transactional
    List<QuizAnswersEntity> getAnswers(Long stateId);

    @Transactional
    List<QuizStateEntity> getStates(Long quizId, List<Integer> usersId);

    @Transactional
    List<QuizStateEntity> getUserStates(String userKey);

    @Transactional
    List<QuizStateEntity> getUserActualStates(String userKey, Long courseId);

    @Transactional
    Set<Integer> getQuizActualEnrolledUserIds(Long quizId);

    @Transactional
    void delete(Long quizPageId, List<Integer> users);

    @Transactional
    Map<QuizStateEntity, DueDateChanges> updateDueDate(Long quizId, String dueDate, String activationDate);

    /**
     * Same as the overload above, but also takes a list of user ids.
     */
    @Transactional
    Map<QuizStateEntity, DueDateChanges> updateDueDate(Long quizId, String dueDate, String activationDate, List<Integer> userIds);

    @Transactional
    Map<QuizStateEntity, Integer> updateAttempts(Long quizId, Integer attempts);

    @Transactional
    List<QuizStateEntity> addUsersAttempts(Long quizId, Integer attempts, List<String> userKeys);

    @Transactional
    List<QuizStateEntity> addRecordsAttempts(Long quizId, Integer attempts, List<Integer> recordsId);

    @Transactional
    void deleteByUser(String userKey, List<Integer> quizes);

    /**
     * Here index is a primitive long, so it cannot be null as the Integer index elsewhere can, and
     * the answers come back as an array rather than a list.
     */
    @Transactional
    QuizAnswersEntity[] getAnswers(Integer uid, Long id, long index);

    @Transactional
    QuizAnswersEntity getAnswer(Integer uid, Long id, Long questionId, long index);

    @Transactional
    void startWatchingQuestion(QuizAnswersEntity answer);

    @Transactional
    List<QuizStateEntity> findAttempts(Integer userId);

    @Transactional
    QuizStateEntity[] findStatesForReview(Long quizId, Long courseId);

    boolean isRetakeOnFail(QuizStateEntity state);

    @Transactional
    boolean isLatestAttempt(QuizStateEntity state);

    boolean canRetake(QuizStateEntity state);
}
