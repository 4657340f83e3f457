/*
 * Implements course sections on Active Objects, where CourseSection rows carry COURSE_ID, NAME and
 * ORDER. Every single-section lookup filters by both course and id, so an id from another course
 * finds nothing and the call has no effect. Tx and NoTx variants share private bodies. Removing a
 * section also deletes its modules.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSection;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultCourseSectionService implements CourseSectionService {
    private ActiveObjects ao;

    public DefaultCourseSectionService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public int addSectionTx(Long courseId, String sectionName) {
        return addSection(courseId, sectionName);
    }

    @Override
    public int addSectionNoTx(Long courseId, String sectionName) {
        return addSection(courseId, sectionName);
    }

    @Override
    public void rename(Long courseId, Integer id, String name) {
        CourseSection[] result = find(courseId, id);
        if (result.length > 0) {
            result[0].setName(name);
            result[0].save();
        }
    }

    @Override
    public void reorder(Long courseId, List<Integer> orderedIds) {
        // ORDER becomes the list index. For example, [4, 9] gives section 4 order 0 and section 9
        // order 1. Missing ids are skipped but still use up their index.
        for (int i = 0; i < orderedIds.size(); i++) {
            CourseSection[] result = find(courseId, orderedIds.get(i));
            if (result.length > 0) {
                result[0].setOrder(i);
                result[0].save();
            }
        }
    }

    @Override
    public void removeTx(Long courseId, Integer id) {
        remove(courseId, id);
    }

    @Override
    public void removeNoTx(Long courseId, Integer id) {
        remove(courseId, id);
    }

    @Override
    public CourseSection[] getTx(Long courseId) {
        return get(courseId);
    }

    @Override
    public CourseSection[] getNoTx(Long courseId) {
        return get(courseId);
    }

    @Override
    public CourseSection[] find(Long courseId, Integer sectionId) {
        return ao.find(CourseSection.class, Query.select().where("COURSE_ID = ? AND ID = ?", courseId, sectionId).limit(1));
    }

    private CourseSection[] get(Long courseId) {
        // Sorted by ORDER, with ID breaking ties among sections that share the starting value.
        return ao.find(CourseSection.class, Query.select()
                .where("COURSE_ID = ?", courseId)
                .order("ORDER, ID ASC"));
    }

    private int addSection(Long courseId, String sectionName) {
        // New sections start at ORDER 1000, so they come after any section reordered to a lower
        // index.
        CourseSection section = ao.create(CourseSection.class,
                new DBParam("COURSE_ID", courseId),
                new DBParam("NAME", sectionName),
                new DBParam("ORDER", 1000));
        return section.getID();
    }

    private void remove(Long courseId, Integer id) {
        CourseSection[] result = find(courseId, id);
        if (result.length > 0) {
            // The section's modules are deleted before the section itself, so no module is left
            // referring to a removed section.
            ao.delete(result[0].getCourseModules());
            ao.delete(result[0]);
        }
    }
}
