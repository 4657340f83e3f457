/*
 * Holds one participant's course enrolment for serialization; each field's XmlElement name is the
 * name it takes in the output. Each date is kept twice, as epoch milliseconds and as display text.
 * The class computes nothing itself: callers fill it through the setters after construction and
 * must set both forms of a date, since nothing here derives one from the other.
 */
package com.norvonex.confluence.quiz.entity.course;

import com.norvonex.confluence.quiz.entity.AbstractStats;

import javax.xml.bind.annotation.XmlElement;
import java.util.List;

/**
 * One participant's enrolment in one course: status, dates, the course tree with their progress,
 * and the number of modules left.
 */
public class CourseParticipantStats extends AbstractStats {

    /**
     * Fixed at construction, as there is no setter for it.
     */
    @XmlElement(name = "id")
    private int id;
    @XmlElement(name = "status")
    private int status;
    @XmlElement(name = "courseId")
    private Long courseId;
    @XmlElement(name = "email")
    private String email;
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "student")
    private Student student;
    /**
     * Boxed epoch milliseconds, so this and the other Long dates stay null until set, while the
     * int fields start at 0.
     */
    @XmlElement(name = "startedMs")
    private Long startedMs;
    @XmlElement(name = "started")
    private String started;
    @XmlElement(name = "completedMs")
    private Long completedMs;
    @XmlElement(name = "completed")
    private String completed;
    @XmlElement(name = "enrolledMs")
    private Long enrolledMs;
    @XmlElement(name = "enrolled")
    private String enrolled;
    @XmlElement(name = "dueDateMs")
    private Long dueDateMs;
    @XmlElement(name = "dueDate")
    private String dueDate;
    @XmlElement(name = "courseTree")
    private List<CourseTreeItem> courseTree;
    /**
     * Stays 0 until setLeft is called.
     */
    @XmlElement(name = "left")
    private int left;

    public CourseParticipantStats(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getCourseId() {
        return courseId;
    }

    public void setCourseId(Long courseId) {
        this.courseId = courseId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Student getStudent() {
        return student;
    }

    public void setStudent(Student student) {
        this.student = student;
    }

    public Long getStartedMs() {
        return startedMs;
    }

    public void setStartedMs(Long startedMs) {
        this.startedMs = startedMs;
    }

    public String getStarted() {
        return started;
    }

    public void setStarted(String started) {
        this.started = started;
    }

    public Long getCompletedMs() {
        return completedMs;
    }

    /**
     * Takes a primitive long, so null cannot be passed here; completedMs is null only while this
     * setter has never been called.
     */
    public void setCompletedMs(long completedMs) {
        this.completedMs = completedMs;
    }

    public String getCompleted() {
        return completed;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public Long getEnrolledMs() {
        return enrolledMs;
    }

    public void setEnrolledMs(Long enrolledMs) {
        this.enrolledMs = enrolledMs;
    }

    public String getEnrolled() {
        return enrolled;
    }

    public void setEnrolled(String enrolled) {
        this.enrolled = enrolled;
    }

    public Long getDueDateMs() {
        return dueDateMs;
    }

    public void setDueDateMs(Long dueDateMs) {
        this.dueDateMs = dueDateMs;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public List<CourseTreeItem> getCourseTree() {
        return courseTree;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up
     * here and in getCourseTree.
     */
    public void setCourseTree(List<CourseTreeItem> courseTree) {
        this.courseTree = courseTree;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }
}
