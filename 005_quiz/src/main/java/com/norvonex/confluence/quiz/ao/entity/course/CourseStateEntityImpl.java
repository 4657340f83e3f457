/*
 * Active Objects delegate for CourseStateEntity that answers both one-to-many getters with ordered
 * queries keyed on the state row's own id.
 */
package com.norvonex.confluence.quiz.ao.entity.course;

import java.sql.SQLException;

import net.java.ao.Query;

public class CourseStateEntityImpl
{
    private CourseStateEntity courseStateEntity;

    public CourseStateEntityImpl(CourseStateEntity courseStateEntity)
    {
        this.courseStateEntity = courseStateEntity;
    }

    public CourseModule[] getCourseModules() throws SQLException
    {
        // Matches COURSE_ID against this state row's ID, not its getCourseId value, and keeps only
        // modules with TO_PASS true, so modules stored with false or null are left out.
        Query query = Query.select().where("COURSE_ID = ? AND TO_PASS = ?", this.courseStateEntity.getID(), Boolean.TRUE).order("ORDER ASC, ID ASC");
        return this.courseStateEntity.getEntityManager().find(CourseModule.class, query);
    }

    public CourseSection[] getCourseSections() throws SQLException
    {
        // Uses the same key without the TO_PASS filter; for example, sections with order 1 and ids
        // 8 and 3 come back as 3 then 8.
        Query query = Query.select().where("COURSE_ID = ?", this.courseStateEntity.getID()).order("ORDER ASC, ID ASC");
        return this.courseStateEntity.getEntityManager().find(CourseSection.class, query);
    }
}
