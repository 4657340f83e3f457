/*
 * Join entity that links one CourseCategory to one CourseSettings row; both of those entities name
 * it in @ManyToMany to walk the link in either direction.
 */
package com.norvonex.confluence.quiz.ao.entity.course;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("CategoryToCourse")
public interface CategoryToCourse extends Entity
{
    @Indexed
    void setCourseCategory(CourseCategory courseCategory);

    CourseCategory getCourseCategory();

    @Indexed
    void setCourseSettings(CourseSettings courseSettings);

    CourseSettings getCourseSettings();
}
