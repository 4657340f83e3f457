/*
 * Places one module, referenced by its raw id, at an order within a CourseSection of a course;
 * only rows whose toPass is true are returned by CourseStateEntityImpl.getCourseModules.
 */
package com.norvonex.confluence.quiz.ao.entity.course;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("CourseModule")
public interface CourseModule extends Entity
{
    @Indexed
    void setCourseId(Long id);

    Long getCourseId();

    @Indexed
    void setModuleId(Long id);

    Long getModuleId();

    void setType(Integer type);

    Integer getType();

    /**
     * Stored as the COURSE_SECTION_ID column, which CourseSectionImpl queries directly to list a
     * section's modules.
     */
    void setCourseSection(CourseSection courseSection);

    CourseSection getCourseSection();

    void setOrder(Integer order);

    Integer getOrder();

    void setToPass(Boolean toPass);

    Boolean getToPass();
}
