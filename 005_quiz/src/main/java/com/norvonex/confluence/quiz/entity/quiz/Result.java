/*
 * Carries the outcome of an answer check as XML-bound fields with no getters. One constructor
 * takes real counts and flags and leaves status as "". The other takes only a status and fills
 * correct and answered with -1 and every flag with false.
 */
package com.norvonex.confluence.quiz.entity.quiz;

import javax.xml.bind.annotation.XmlElement;

public class Result {

    @XmlElement(name = "correct")
    private int correct;

    @XmlElement(name = "showRes")
    private boolean showRes;

    @XmlElement(name = "isCorrect")
    private boolean isCorrect;

    @XmlElement(name = "isReview")
    private boolean isReview;

    @XmlElement(name = "showFeedback")
    private boolean showFeedback;

    @XmlElement(name = "answered")
    private int answered;

    @XmlElement(name = "status")
    private String status;

    public Result(int correct, boolean showRes, boolean isCorrect, boolean isReview, boolean showFeedback, int answered){
        this.correct = correct;
        this.showRes = showRes;
        this.isCorrect = isCorrect;
        this.isReview = isReview;
        this.showFeedback = showFeedback;
        this.answered = answered;
        // An empty status sets these full results apart from ones built by the status-only
        // constructor.
        this.status = "";
    }

    public Result(String status){
        // It delegates first, then replaces the "" status set by the other constructor with the
        // given text.
        this(-1, false, false, false, false, -1);
        this.status = status;
    }
}
