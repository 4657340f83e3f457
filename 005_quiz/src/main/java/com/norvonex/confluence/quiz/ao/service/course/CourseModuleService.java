/*
 * Contract for the modules attached to a course. Only the methods marked @Transactional run inside
 * an Active Objects transaction. Add and remove come in Tx and NoTx pairs, and the NoTx forms have
 * no annotation, so they start no transaction of their own. The reads return all of a course's
 * modules, its quiz modules, or the modules outside section -1.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;

import java.util.List;

public interface CourseModuleService {
    @Transactional
    int addTx(Long courseId, Long moduleId, Integer type, Integer sectionId);

    int addNoTx(Long courseId, Long moduleId, Integer type, Integer sectionId);

    @Transactional
    void removeTx(Long courseId, Integer id);

    void removeNoTx(Long courseId, Integer id);

    @Transactional
    void reorder(Long courseId, List<Integer> orderedIds);

    @Transactional
    void setSection(Long courseId, Integer id, Integer sectionId);

    @Transactional
    CourseModule[] get(Long courseId);

    @Transactional
    boolean hasCourseModules(Long courseId);

    @Transactional
    CourseModule[] getQuizModules(Long courseId);

    @Transactional
    CourseModule[] getCourseStateInitialModules(Long courseId);

    @Transactional
    int getCourseStateInitialModulesCount(Long courseId);

    @Transactional
    int getCourseStateLeftModulesCount(Long courseStateId);
}
