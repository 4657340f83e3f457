/*
 * Active Objects delegate for CourseSection, built with the entity it serves, that answers
 * getCourseModules with an explicit ordered query.
 */
package com.norvonex.confluence.quiz.ao.entity.course;

import java.sql.SQLException;

import net.java.ao.Query;

public class CourseSectionImpl
{
    private CourseSection courseSection;

    public CourseSectionImpl(CourseSection courseSection)
    {
        this.courseSection = courseSection;
    }

    public CourseModule[] getCourseModules() throws SQLException
    {
        // Matches modules whose COURSE_SECTION_ID equals this section's id; ID ASC breaks ties, so
        // two modules with order 2 and ids 9 and 5 come back as 5 then 9.
        Query query = Query.select().where("COURSE_SECTION_ID = ?", courseSection.getID()).order("ORDER ASC, ID ASC");
        return courseSection.getEntityManager().find(CourseModule.class, query);
    }
}
