/*
 * Transactional contract for course categories: creating, renaming, deleting and ordering them by
 * position, and listing either all categories or only the ones in use.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;

import java.util.List;

@Transactional
public interface CourseCategoryService {
    int create(String name);
    void reorder(List<Integer> orderedCategoryIds);
    CourseCategory[] getCategories();
    List<CourseCategory> getUsedCategories();
    boolean isUncategorizedUsed();
    void delete(Integer id);
    CourseCategory[] getCategories(Integer id);
    void rename(Integer id, String name);
}
