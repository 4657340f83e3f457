/*
 * Builds the courses the current user may see for self-enrollment, each paired with the categories
 * it belongs to. One streamed query joins settings to course modules and leaves out NO_ONE
 * enrollment; for a real category id it also keeps only that category's courses. Each streamed row
 * then passes an access check and a per-course category lookup. A LinkedHashMap keeps the results
 * in ascending settings ID order.
 */
package com.norvonex.confluence.quiz.ao.service.learning;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.quiz.ao.entity.course.CategoryToCourse;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.entity.course.CourseSelfEnrollmentType;
import com.norvonex.confluence.quiz.manager.CourseLearningAccessibilityHelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class DefaultLearningService implements LearningService {

    private ActiveObjects ao;
    private CourseLearningAccessibilityHelper courseLearningAccessibilityHelper;

    public DefaultLearningService(ActiveObjects ao, CourseLearningAccessibilityHelper courseLearningAccessibilityHelper) {
        this.ao = ao;
        this.courseLearningAccessibilityHelper = courseLearningAccessibilityHelper;
    }

    @Override
    public Map<CourseSettings, CourseCategory[]> getAvailableCourses(final Integer categoryId) {
        final Set<Integer> ids = new HashSet<>();
        final Map<CourseSettings, CourseCategory[]> settingsMap = new LinkedHashMap<>();
        // The module join yields one row per module, so a course with several modules is streamed
        // several times, and the ids set below drops the repeats. A course with no module rows
        // never appears.
        final Query query = Query.select("ID, COURSE_ID, IMAGE, SELF_ENROLLMENT_TYPE, SELF_ENROLLMENT_GROUPS")
                .order("ID ASC")
                .alias(CourseSettings.class, "settings")
                .alias(CourseModule.class, "module")
                .join(CourseModule.class, "settings.COURSE_ID = module.COURSE_ID");

        // Here -1 is treated like null: there is no category join, every enrollable course is
        // streamed, and the filter below keeps only the uncategorized ones.
        if (categoryId != null && categoryId != -1) {
            query
                    .alias(CategoryToCourse.class, "ctc")
                    .join(CategoryToCourse.class, "settings.ID = ctc.COURSE_SETTINGS_ID")
                    .where("settings.SELF_ENROLLMENT_TYPE != ? AND ctc.COURSE_CATEGORY_ID = ?"
                            , CourseSelfEnrollmentType.NO_ONE, categoryId);
        } else {
            query.where("settings.SELF_ENROLLMENT_TYPE != ?", CourseSelfEnrollmentType.NO_ONE);
        }

        ao.stream(CourseSettings.class, query, new EntityStreamCallback<CourseSettings, Integer>() {
            @Override
            public void onRowRead(CourseSettings settings) {
                // ids is checked only after the access check passes, so a course the user may not
                // see is checked again on each of its repeated rows.
                if (courseLearningAccessibilityHelper.isAvailableForCurrentUser(settings)
                        && !ids.contains(settings.getID())) {
                    ids.add(settings.getID());
                    CourseCategory[] categories = ao.find(CourseCategory.class, Query
                            .select()
                            .alias(CourseCategory.class, "category")
                            .alias(CategoryToCourse.class, "ctc")
                            .join(CategoryToCourse.class, "category.ID = ctc.COURSE_CATEGORY_ID")
                            .where("ctc.COURSE_SETTINGS_ID = ?", settings.getID())
                            .distinct());
                    // Keeps every course for a null or real category id. For -1 it keeps only
                    // courses with no categories, e.g. with -1 a course linked to two categories
                    // is dropped.
                    if (categoryId == null || categoryId != -1 || categories.length == 0) {
                        settingsMap.put(settings, categories);
                    }
                }
            }
        });
        return settingsMap;
    }
}
