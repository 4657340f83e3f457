/*
 * Result row for one module of a course, keyed by indexed user, author, course, module and attempt
 * values, with a pass flag, timing fields, progress and a quiz state id. Every reference here is a
 * raw number rather than an entity, so Active Objects resolves none of them and callers look up
 * the related rows themselves.
 */
package com.norvonex.confluence.quiz.ao.entity.course;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("CourseAnswers")
public interface CourseAnswers extends Entity
{
    @Indexed
    void setUserId(Integer id);

    Integer getUserId();

    @Indexed
    void setAuthor(Integer id);

    Integer getAuthor();

    @Indexed
    void setCourseId(Long id);

    Long getCourseId();

    @Indexed
    void setModuleId(Long id);

    Long getModuleId();

    @Indexed
    void setAttempt(Long attempt);

    Long getAttempt();

    @Indexed
    void setPassed(Boolean passed);

    Boolean getPassed();

    void setPageVersion(Integer version);

    Integer getPageVersion();

    /**
     * Plain integer column, not an entity reference, so reading it returns only the number, never
     * the state row it points to.
     */
    void setQuizStateId(Integer id);

    Integer getQuizStateId();

    void setType(Integer type);

    Integer getType();

    void setStartTime(Long time);

    Long getStartTime();

    void setEndTime(Long time);

    Long getEndTime();

    void setWastedTime(Long time);

    Long getWastedTime();

    void setProgress(Integer progress);

    Integer getProgress();

    @Indexed
    void setWatching(Boolean watching);

    Boolean getWatching();

    void setDeleted(Boolean code);

    Boolean getDeleted();

}
