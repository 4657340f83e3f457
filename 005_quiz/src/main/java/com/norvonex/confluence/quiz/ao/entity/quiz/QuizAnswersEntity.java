/*
 * Answer row for one question within one attempt at a quiz, stored in table QuizAnswers. It keeps
 * the given and correct answers as unlimited-length strings, along with an indexed correctness
 * flag, timing fields and review fields. User, author, quiz, question and attempt are indexed raw
 * ids, so one attempt's answers can be selected by those values without joins.
 */
package com.norvonex.confluence.quiz.ao.entity.quiz;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("QuizAnswers")
public interface QuizAnswersEntity extends Entity {

    @Indexed
    void setUserId(Integer id);
    Integer getUserId();

    @Indexed
    void setAuthor(Integer id);
    Integer getAuthor();

    @Indexed
    void setQuizId(Long id);
    Long getQuizId();

    @Indexed
    void setQuestionId(Long id);
    Long getQuestionId();

    @Indexed
    void setAttempt(Long attempt);
    Long getAttempt();

    void setPageVersion(Integer version);
    Integer getPageVersion();

    /**
     * Unlimited length is declared on both the setter and the getter; the format of the text
     * inside is set by callers, not by the entity.
     */
    @StringLength(StringLength.UNLIMITED)
    void setAnswers(String answers);
    @StringLength(StringLength.UNLIMITED)
    String getAnswers();

    @StringLength(StringLength.UNLIMITED)
    void setCorrectAnswers(String correctAnswers);
    @StringLength(StringLength.UNLIMITED)
    String getCorrectAnswers();

    @Indexed
    void setCorrect(Boolean correct);
    Boolean getCorrect();

    void setSequence(String sequence);
    String getSequence();

    void setStartTime(Long time);
    Long getStartTime();

    void setEndTime(Long time);
    Long getEndTime();

    void setWastedTime(Long time);
    Long getWastedTime();

    /**
     * Progress here is a Boolean, whereas CourseAnswers stores progress as an Integer.
     */
    void setProgress(Boolean progress);
    Boolean getProgress();

    void setWatching(Boolean watching);
    Boolean getWatching();

    void setReviewable(Boolean reviewable);
    Boolean getReviewable();

    /**
     * Reviewer is a string, unlike author and userId, which are Integer ids.
     */
    void setReviewer(String reviewer);
    String getReviewer();

}
