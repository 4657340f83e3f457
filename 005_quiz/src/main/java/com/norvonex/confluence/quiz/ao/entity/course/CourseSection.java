/*
 * Named, ordered section of a course that groups CourseModule rows; its @Implementation class
 * supplies getCourseModules, so modules come back sorted by order and then id.
 */
package com.norvonex.confluence.quiz.ao.entity.course;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("CourseSection")
@Implementation(CourseSectionImpl.class)
public interface CourseSection extends Entity
{
    @Indexed
    void setCourseId(Long courseId);

    Long getCourseId();

    void setName(String name);

    String getName();

    void setOrder(Integer order);

    Integer getOrder();

    @OneToMany
    CourseModule[] getCourseModules();
}
