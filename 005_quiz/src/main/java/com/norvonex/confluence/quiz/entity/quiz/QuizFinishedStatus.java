package com.norvonex.confluence.quiz.entity.quiz;

import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;

public class QuizFinishedStatus {

    //  If no answers were given. This flag doesn't depend on review settings.
    private boolean isEmpty;

    //  If review form is fulfilled. This flag doesn't depend on review settings.
    private boolean isReview;

    //  If user spends all allocated quiz time
    private boolean isTimeOut;

    //  If user can't finish quiz before due date expired
    private boolean isOverDue;

    /**
     * Timeout and overdue come from the caller; only the review and empty flags are read from the
     * entity.
     */
    public QuizFinishedStatus(QuizStateEntity quiz, boolean isTimeOut, boolean isOverDue) {
        // A null review counts as no review, as does zero or a negative value.
        this.isReview = quiz.getReview() != null && quiz.getReview() > 0;
        // Unboxes getAnswers directly, so a null answer count throws here rather than counting as
        // empty.
        this.isEmpty = quiz.getAnswers() == 0;
        this.isTimeOut = isTimeOut;
        this.isOverDue = isOverDue;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean isReview() {
        return isReview;
    }

    public boolean isTimeOut() {
        return isTimeOut;
    }

    public boolean isOverDue() {
        return isOverDue;
    }
}
