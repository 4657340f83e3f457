/*
 * Holds one answered question as display strings: the body, time, answers, correct value, sequence
 * and reviewer names. The reviewer names are set after construction. Every getter except getBody
 * returns an empty string instead of null, so a question built from its body alone still yields
 * blank text in the other fields.
 */
package com.norvonex.confluence.quiz.entity.quiz.answer;

import org.apache.commons.lang3.StringUtils;

public class AnsweredQuestion {
    private String body;
    private String time;
    private String answers;
    private String correct;
    private String sequence;
    private String reviewerName;
    private String reviewerFullName;

    public AnsweredQuestion(String body, String time, String answers, String correct, String sequence) {
        this.body = body;
        this.time = time;
        this.answers = answers;
        this.correct = correct;
        this.sequence = sequence;
    }

    /**
     * Leaves every field except body null; the getters then return empty strings for them.
     */
    public AnsweredQuestion(String body) {
        this.body = body;
    }

    public void setReviewerName(String reviewerName) {
        this.reviewerName = reviewerName;
    }

    public void setReviewerFullName(String reviewerFullName) {
        this.reviewerFullName = reviewerFullName;
    }

    /**
     * The one getter with no null default, so it can return null if the constructor was given
     * null.
     */
    public String getBody() {
        return body;
    }

    public String getTime() {
        return StringUtils.defaultString(time);
    }

    public String getAnswers() {
        return StringUtils.defaultString(answers);
    }

    public String getCorrect() {
        return StringUtils.defaultString(correct);
    }

    public String getSequence() {
        return StringUtils.defaultString(sequence);
    }

    public String getReviewerName() {
        return StringUtils.defaultString(reviewerName);
    }

    public String getReviewerFullName() {
        return StringUtils.defaultString(reviewerFullName);
    }
}
