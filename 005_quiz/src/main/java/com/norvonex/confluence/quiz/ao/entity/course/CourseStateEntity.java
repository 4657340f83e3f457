/*
 * Per-user course enrollment state in table CourseState. It adds user, course, author, completion
 * date and status history to the shared status and date columns. Its @Implementation class
 * replaces the default one-to-many lookups for sections and modules with explicit ordered queries.
 */
package com.norvonex.confluence.quiz.ao.entity.course;

import com.norvonex.confluence.quiz.ao.entity.AbstractStateEntity;

import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CourseState")
@Implementation(CourseStateEntityImpl.class)
public interface CourseStateEntity extends AbstractStateEntity
{
    @Indexed
    void setUserId(Integer id);

    Integer getUserId();

    @Indexed
    void setCourseId(Long id);

    Long getCourseId();

    @Indexed
    void setAuthor(Integer id);

    Integer getAuthor();

    void setCompletedDate(Long date);

    Long getCompletedDate();

    @OneToMany
    CourseSection[] getCourseSections();

    @OneToMany
    CourseModule[] getCourseModules();

    @Deprecated
    @StringLength(StringLength.UNLIMITED)
    void setStatusHistory(String history);

    @StringLength(StringLength.UNLIMITED)
    String getStatusHistory();

}
