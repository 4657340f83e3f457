/*
 * Per-user quiz state in table TestState. It adds scoring counters, attempt limits, display
 * switches and the question lists as unlimited-length strings to the shared status and date
 * columns. An indexed session id, a course id and a course record tie a quiz to a course by raw
 * values rather than entity references.
 */
package com.norvonex.confluence.quiz.ao.entity.quiz;

import com.norvonex.confluence.quiz.ao.entity.AbstractStateEntity;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TestState")
public interface QuizStateEntity extends AbstractStateEntity
{
    @Indexed
    void setUserId(Integer id);

    Integer getUserId();

    @Indexed
    void setQuizId(Long id);

    Long getQuizId();

    @Indexed
    void setAuthor(Integer id);

    Integer getAuthor();

    /**
     * Total, target, correct and answers are plain Integer columns, so any comparison such as
     * correct against target happens in callers.
     */
    void setTotal(Integer total);

    Integer getTotal();

    void setTarget(Integer target);

    Integer getTarget();

    void setCorrect(Integer correct);

    Integer getCorrect();

    void setAnswers(Integer answers);

    Integer getAnswers();

    void setTimeLimit(Integer time);

    Integer getTimeLimit();

    void setAttempts(Integer attempts);

    Integer getAttempts();

    void setShowRes(Boolean showRes);

    Boolean getShowRes();

    void setShowFeedback(Boolean showFeedback);

    Boolean getShowFeedback();

    void setSkip(Boolean skip);

    Boolean getSkip();

    void setResubmit(Boolean resubmit);

    Boolean getResubmit();

    void setRandom(Boolean random);

    Boolean getRandom();

    /**
     * Questions and allQuestions are separate columns, so the list kept for this state can hold
     * different content from the full list stored beside it.
     */
    @StringLength(StringLength.UNLIMITED)
    void setQuestions(String questions);

    @StringLength(StringLength.UNLIMITED)
    String getQuestions();

    @StringLength(StringLength.UNLIMITED)
    void setAllQuestions(String questions);

    @StringLength(StringLength.UNLIMITED)
    String getAllQuestions();

    void setReview(Integer review);

    Integer getReview();

    void setSkipStartPage(Boolean skip);

    Boolean getSkipStartPage();

    void setSelfEnrollment(Boolean selfEnrollment);

    Boolean getSelfEnrollment();

    /**
     * A separate column from attempts, and the two values are set independently.
     */
    void setAttemptsCount(Integer attemptsCount);

    Integer getAttemptsCount();

    @Indexed
    void setSessionId(Integer sessionId);

    Integer getSessionId();

    void setCourseId(Long courseId);

    Long getCourseId();

    void setCourseRecord(Integer record);

    Integer getCourseRecord();

    /**
     * Completed is a Boolean kept apart from the inherited status and end date, so code reading
     * completion must choose which field to read.
     */
    void setCompleted(Boolean completed);

    Boolean getCompleted();
}
