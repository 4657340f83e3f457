/*
 * Describes one course module for XML binding: id, page id, type and name are set at construction,
 * and the emptyQuiz flag and quiz attempt count are filled in later through setters.
 */
package com.norvonex.confluence.quiz.entity.course;

import javax.xml.bind.annotation.XmlElement;

public class Module {
    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "pageId")
    private Long pageId;
    @XmlElement(name = "type")
    private Integer type;
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "emptyQuiz")
    private Boolean emptyQuiz;
    @XmlElement(name = "quizAttempts")
    private Integer quizAttempts;

    /**
     * Only the id is set here; page id, type, name, emptyQuiz and quizAttempts all stay null.
     */
    public Module(Integer id) {
        this.id = id;
    }

    /**
     * emptyQuiz and quizAttempts still start as null and have to be set separately if they are
     * wanted.
     */
    public Module(Integer id, Long pageId, Integer type, String name) {
        this.id = id;
        this.pageId = pageId;
        this.type = type;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public Long getPageId() {
        return pageId;
    }

    public Integer getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Boolean getEmptyQuiz() {
        return emptyQuiz;
    }

    public void setEmptyQuiz(Boolean emptyQuiz) {
        this.emptyQuiz = emptyQuiz;
    }

    public Integer getQuizAttempts() {
        return quizAttempts;
    }

    public void setQuizAttempts(Integer quizAttempts) {
        this.quizAttempts = quizAttempts;
    }
}
