package com.norvonex.confluence.quiz.entity.quiz.question;

/**
 * One question of a running quiz as the navigation shows it: answered, waiting for review, or
 * correct.
 */
public class QuestionNavigation {
    /**
     * The question's page id, fixed at construction.
     */
    private Long id;
    /**
     * All three flags start false until set.
     */
    private boolean answered;
    private boolean review;
    private boolean correct;

    public QuestionNavigation(Long pageId) {
        this.id = pageId;
    }

    public Long getId() {
        return id;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isReview() {
        return review;
    }

    public void setReview(boolean review) {
        this.review = review;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }
}
