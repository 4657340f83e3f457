/*
 * Node of a course tree that is sent out through XML and JSON bindings, with a title, an id, state
 * flags, a type, an optional quiz and its quiz state. Child nodes sit in the items list, so a tree
 * of any depth is built by adding items to parents. The watching flag can be read and set but is
 * left out of JSON output. The quiz state is kept as the enum's name string.
 */
package com.norvonex.confluence.quiz.entity.course;

import com.norvonex.confluence.quiz.entity.quiz.Quiz;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnore;

public class CourseTreeItem {
    @XmlElement(name = "title")
    private String title;
    @XmlElement(name = "id")
    private Long id;
    @XmlElement(name = "answered")
    private boolean answered;
    @XmlElement(name = "current")
    private boolean current;
    @XmlElement(name = "locked")
    private boolean locked;
    @JsonIgnore
    private boolean watching;
    /**
     * Starts as an empty, mutable ArrayList from the constructor; setItems replaces the whole list
     * rather than adding to it.
     */
    @XmlElement(name = "items")
    private List<CourseTreeItem> items;
    @XmlElement(name = "type")
    private int type;
    @XmlElement(name = "quizState")
    private String quizState;
    @XmlElement(name = "quiz")
    private Quiz quiz;

    /**
     * The flags start false, type starts at 0, and quiz and quizState stay null until their
     * setters run.
     */
    public CourseTreeItem(String title, Long id) {
        this.title = title;
        this.id = id;
        items = new ArrayList<>();
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isWatching() {
        return watching;
    }

    public void setWatching(boolean watching) {
        this.watching = watching;
    }

    public List<CourseTreeItem> getItems() {
        return items;
    }

    public void setItems(List<CourseTreeItem> items) {
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public Long getId() {
        return id;
    }

    public boolean isAnswered() {
        return answered;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Quiz getQuiz() {
        return quiz;
    }

    public void setQuiz(Quiz quiz) {
        this.quiz = quiz;
    }

    public String getQuizState() {
        return quizState;
    }

    /**
     * Stores the constant's name, so QuizState.SUCCESS becomes "SUCCESS"; a null argument throws
     * NullPointerException.
     */
    public void setQuizState(QuizState quizState) {
        this.quizState = quizState.name();
    }

    public enum QuizState {
        IN_PROGRESS,
        SUCCESS,
        FAIL,
        REVIEW
    }
}
