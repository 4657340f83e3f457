/*
 * Carries the data for showing one question within an attempt: body text, question and attempt
 * ids, and, through the longer constructor, the finish time, skip flag, progress counters and a
 * capture time. The optional answers, sequence and start time are set afterwards through setters,
 * and their getters turn null into an empty string.
 */
package com.norvonex.confluence.quiz.entity.quiz.question;

import org.apache.commons.lang3.StringUtils;

public class Question {
    private String body;
    private long id;
    private long attempt;
    private long finish;
    private boolean skip;
    private int total;
    private int answered;
    private long now;
    private String answers;
    private String sequence;
    private Long started;

    /**
     * With this constructor, finish, skip, total, answered and now keep their defaults of 0 or
     * false, because only the longer constructor sets them.
     */
    public Question(String body, long id, long attempt) {
        this.body = body;
        this.id = id;
        this.attempt = attempt;
    }

    /**
     * Reuses the short constructor for body, id and attempt, then sets the remaining fields.
     */
    public Question(String body, long id, long attempt, long finish, boolean skip, int total, int answered) {
        this(body, id, attempt);
        this.finish = finish;
        this.skip = skip;
        this.total = total;
        this.answered = answered;

        // The current time in milliseconds since the epoch is taken once, when the object is
        // built. A getNow call later returns that same moment, not the current time.
        this.now = System.currentTimeMillis();
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public void setStarted(Long started) {
        this.started = started;
    }

    /**
     * A null start time becomes an empty string, and otherwise the number is printed as its
     * decimal text, for example 1500 becomes "1500".
     */
    public String getStarted() {
        return started == null ? "" : started.toString();
    }

    public String getBody() {
        return body;
    }

    public long getId() {
        return id;
    }

    public long getAttempt() {
        return attempt;
    }

    public long getFinish() {
        return finish;
    }

    public boolean isSkip() {
        return skip;
    }

    public int getTotal() {
        return total;
    }

    public int getAnswered() {
        return answered;
    }

    public long getNow() {
        return now;
    }

    /**
     * Returns an empty string while setAnswers has not been called or was given null.
     */
    public String getAnswers() {
        return StringUtils.defaultString(answers);
    }

    public String getSequence() {
        return StringUtils.defaultString(sequence);
    }
}
