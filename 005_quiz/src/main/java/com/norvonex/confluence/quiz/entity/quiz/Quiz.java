/*
 * Builds a read-only, XML-bound snapshot of a QuizStateEntity in a single constructor pass, with
 * no setters afterwards. The identity fields id, startDate and studentId are copied only when the
 * caller passes currentUserCanViewAnswers as true; otherwise they stay null. The progress and
 * score fields are always copied. The display rate is derived from the entity's correct and total
 * counts through QuizSettingsNumberHelper.
 */
package com.norvonex.confluence.quiz.entity.quiz;

import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import javax.xml.bind.annotation.XmlElement;

public class Quiz {

    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "status")
    private Integer status;

    @XmlElement(name = "startDate")
    private Long startDate;

    @XmlElement(name = "studentId")
    private Integer studentId;

    @XmlElement(name = "review")
    private Integer review;

    @XmlElement(name = "correct")
    private Integer correct;

    @XmlElement(name = "target")
    private Integer target;

    @XmlElement(name = "total")
    private Integer total;

    @XmlElement(name = "answers")
    private Integer answers;

    @XmlElement(name = "localizedRate")
    private String localizedRate;

    /**
     * Unlike the Integer fields, this primitive is never null, so it is always written out as true
     * or false.
     */
    @XmlElement(name = "currentUserCanViewAnswers")
    private boolean currentUserCanViewAnswers;

    public Quiz(QuizStateEntity q, boolean currentUserCanViewAnswers) {
        // When the flag is false, id, startDate and studentId keep their default null, while every
        // score field below is still filled.
        if (currentUserCanViewAnswers) {
            this.id = q.getID();
            this.startDate = q.getStartDate();
            this.studentId = q.getUserId();
        }
        this.status = q.getStatus();
        this.review = q.getReview();
        this.correct = q.getCorrect();
        this.target = q.getTarget();
        this.total = q.getTotal();
        this.answers = q.getAnswers();
        // The rate is computed from the entity's own getters rather than from the fields just
        // copied, so it always matches the correct and total values stored here.
        this.localizedRate = QuizSettingsNumberHelper.getLocalizedRate(q.getCorrect(), q.getTotal());

        // The flag is stored as given, so consumers can tell whether the identity fields above
        // were filled or left empty on purpose.
        this.currentUserCanViewAnswers = currentUserCanViewAnswers;
    }

    public Integer getId() {
        return id;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getStartDate() {
        return startDate;
    }

    public Integer getReview() {
        return review;
    }

    public Integer getCorrect() {
        return correct;
    }

    public Integer getTarget() {
        return target;
    }

    public Integer getTotal() {
        return total;
    }

    public Integer getAnswers() {
        return answers;
    }

    public String getLocalizedRate() {
        return localizedRate;
    }

    public Integer getStudentId() {
        return studentId;
    }

    public boolean isCurrentUserCanViewAnswers() {
        return currentUserCanViewAnswers;
    }

}
