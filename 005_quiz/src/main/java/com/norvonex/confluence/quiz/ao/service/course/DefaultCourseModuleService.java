/*
 * Implements course modules on Active Objects. Each CourseModule row ties a course to a module id
 * and carries a TYPE (PAGE_MODULE 0 or QUIZ_MODULE 1), an optional section, a TO_PASS flag and an
 * ORDER. Each Tx and NoTx pair shares one private body, and the pair differs only in the interface
 * annotation. Lists are sorted by ORDER and then ID, and section assignment looks the section up
 * through CourseSectionService.find.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultCourseModuleService implements CourseModuleService {
    public static final Integer PAGE_MODULE = 0;
    public static final Integer QUIZ_MODULE = 1;

    private ActiveObjects ao;
    private CourseSectionService sectionService;

    public DefaultCourseModuleService(ActiveObjects ao, CourseSectionService sectionService) {
        this.ao = ao;
        this.sectionService = sectionService;
    }

    @Override
    public int addTx(Long courseId, Long moduleId, Integer type, Integer sectionId) {
        return add(courseId, moduleId, type, sectionId);
    }

    @Override
    public int addNoTx(Long courseId, Long moduleId, Integer type, Integer sectionId) {
        return add(courseId, moduleId, type, sectionId);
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
    public void reorder(Long courseId, List<Integer> orderedIds) {
        // ORDER becomes the position in the given list. For [12, 8], module 12 gets order 0 and
        // module 8 gets order 1. Ids not found in this course are skipped but still use up an
        // index.
        for (int i = 0; i < orderedIds.size(); i++) {
            CourseModule[] res = find(courseId, orderedIds.get(i));
            if (res.length > 0) {
                res[0].setOrder(i);
                res[0].save();
            }
        }
    }

    @Override
    public void setSection(Long courseId, Integer id, Integer sectionId) {
        CourseModule[] res = find(courseId, id);
        if (res.length > 0) {
            // Uses the first element returned by find, so sectionId must name a section of this
            // same course.
            res[0].setCourseSection(sectionService.find(courseId, sectionId)[0]);
            res[0].save();
        }
    }

    @Override
    public CourseModule[] get(Long courseId) {
        // Modules that were never reordered keep the starting ORDER of 1000, so they come after
        // any module reordered to a lower index, and ties are broken by ID.
        return ao.find(CourseModule.class, Query.select()
                .where("COURSE_ID = ?", courseId)
                .order("ORDER, ID ASC"));
    }

    @Override
    public boolean hasCourseModules(Long courseId) {
        // limit(1) fetches at most one row, so a length of 1 means the course has a module.
        return ao.find(CourseModule.class, Query.select().where("COURSE_ID = ?", courseId).limit(1)).length == 1;
    }

    @Override
    public CourseModule[] getQuizModules(Long courseId) {
        return ao.find(CourseModule.class, Query.select()
                .where("COURSE_ID = ? AND TYPE = ?", courseId, QUIZ_MODULE));
    }

    @Override
    public CourseModule[] getCourseStateInitialModules(Long courseId) {
        // Under SQL null rules, NOT (COURSE_SECTION_ID = -1) is not true when the section is NULL.
        // So modules with no section are left out as well as those in section -1.
        return ao.find(CourseModule.class, Query.select()
                .where("COURSE_ID = ? AND NOT ( COURSE_SECTION_ID = -1 )", courseId)
                .order("ORDER ASC, ID ASC"));
    }

    @Override
    public int getCourseStateInitialModulesCount(Long courseId) {
        return ao.count(CourseModule.class, Query.select()
                .where("COURSE_ID = ? AND NOT ( COURSE_SECTION_ID = -1 )", courseId));
    }

    @Override
    public int getCourseStateLeftModulesCount(Long courseStateId) {
        // Counts the rows whose TO_PASS is true and whose COURSE_ID equals the argument.
        return ao.count(CourseModule.class, Query.select().where("COURSE_ID = ? AND TO_PASS = ?", courseStateId, true));
    }

    private CourseModule[] find(Long courseId, Integer moduleId) {
        return ao.find(CourseModule.class, Query.select().where("COURSE_ID = ? AND ID = ?", courseId, moduleId).limit(1));
    }

    private void remove(Long courseId, Integer id) {
        CourseModule[] result = find(courseId, id);
        ao.delete(result);
    }

    private int add(Long courseId, Long moduleId, Integer type, Integer sectionId) {
        // TO_PASS is true only when no section is given. Every new module starts at ORDER 1000
        // until reorder renumbers it.
        CourseModule module = ao.create(CourseModule.class,
                new DBParam("COURSE_SECTION_ID", sectionId),
                new DBParam("COURSE_ID", courseId),
                new DBParam("MODULE_ID", moduleId),
                new DBParam("TYPE", type),
                new DBParam("TO_PASS", sectionId == null),
                new DBParam("ORDER", 1000));
        return module.getID();
    }
}
