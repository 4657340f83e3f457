/*
 * Named, ordered category of courses whose getCourseSettings walks the CategoryToCourse join rows
 * to return the linked settings.
 */
package com.norvonex.confluence.quiz.ao.entity.course;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("CourseCategory")
public interface CourseCategory extends Entity
{
    @Unique
    void setName(String name);

    String getName();

    @Indexed
    void setPosition(Integer position);

    Integer getPosition();

    @ManyToMany(CategoryToCourse.class)
    CourseSettings[] getCourseSettings();
}
