/*
 * Contract for the named, ordered sections of a course. Add, remove and get come in Tx and NoTx
 * pairs, and only the @Transactional forms run in their own Active Objects transaction. find looks
 * up one section by course and section id.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSection;

import java.util.List;

public interface CourseSectionService {
    @Transactional
    int addSectionTx(Long courseId, String sectionName);

    int addSectionNoTx(Long courseId, String sectionName);

    @Transactional
    void rename(Long courseId, Integer id, String name);

    @Transactional
    void reorder(Long courseId, List<Integer> orderedIds);

    @Transactional
    void removeTx(Long courseId, Integer id);

    void removeNoTx(Long courseId, Integer id);

    @Transactional
    CourseSection[] getTx(Long courseId);

    CourseSection[] getNoTx(Long courseId);

    @Transactional
    CourseSection[] find(Long courseId, Integer sectionId);
}
