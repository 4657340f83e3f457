/*
 * Implements course categories on Active Objects. CourseCategory rows hold a name and a POSITION
 * used for ordering, and CategoryToCourse rows link categories to course settings. The two "in
 * use" checks first query for courses that have modules and a self-enrollment type other than
 * NO_ONE. They then filter those courses again through CourseLearningAccessibilityHelper. Lookups
 * by id go through getCategories(id), and an id that matches nothing is ignored.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DataSourceProvider;
import com.norvonex.confluence.quiz.ao.DBDependent;
import com.norvonex.confluence.quiz.ao.entity.course.CategoryToCourse;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.entity.course.CourseSelfEnrollmentType;
import com.norvonex.confluence.quiz.manager.CourseLearningAccessibilityHelper;
import com.norvonex.confluence.quiz.utils.SqlStringBuilder;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCourseCategoryService extends DBDependent implements CourseCategoryService {
    private final static Logger log = LoggerFactory.getLogger(DefaultCourseCategoryService.class);

    private final ActiveObjects ao;
    private final CourseLearningAccessibilityHelper courseLearningAccessibilityHelper;

    public DefaultCourseCategoryService(ActiveObjects ao, CourseLearningAccessibilityHelper courseLearningAccessibilityHelper, DataSourceProvider dataSourceProvider) {
        super(dataSourceProvider);
        this.ao = ao;
        this.courseLearningAccessibilityHelper = courseLearningAccessibilityHelper;
    }

    @Override
    public int create(String name) {
        CourseCategory courseCategory = ao.create(CourseCategory.class, new DBParam("NAME", name));
        // The starting position equals the generated ID, which exists only after the row is
        // created, so the position is set and saved afterwards. For example, a new category with
        // ID 7 gets position 7 until the next reorder.
        courseCategory.setPosition(courseCategory.getID());
        courseCategory.save();

        return courseCategory.getID();
    }

    @Override
    public void reorder(List<Integer> orderedCategoryIds) {
        // Positions restart at 0 and advance only for ids that exist. For [5, 99, 3] with 99
        // missing, category 5 gets 0 and category 3 gets 1. Categories left out of the list keep
        // their old positions.
        int position = 0;
        for (Integer id : orderedCategoryIds) {
            CourseCategory[] courseCategories = getCategories(id);
            if (courseCategories.length == 1) {
                courseCategories[0].setPosition(position++);
                courseCategories[0].save();
            }
        }
    }

    @Override
    public CourseCategory[] getCategories() {
        return ao.find(CourseCategory.class, Query.select().order("POSITION ASC"));
    }

    @Override
    public List<CourseCategory> getUsedCategories() {
        // Joins each category to its course links, their settings, and the modules of the same
        // course. Only categories with at least one linked course that has modules and a
        // self-enrollment type other than NO_ONE come back. distinct removes the repeats that the
        // joins produce.
        CourseCategory[] categories = ao.find(CourseCategory.class, Query.select()
                .alias(CourseCategory.class, "category")
                .alias(CategoryToCourse.class, "ctc")
                .join(CategoryToCourse.class, "category.ID = ctc.COURSE_CATEGORY_ID")
                .alias(CourseSettings.class, "settings")
                .join(CourseSettings.class, "ctc.COURSE_SETTINGS_ID = settings.ID")
                .alias(CourseModule.class, "module")
                .join(CourseModule.class, "settings.COURSE_ID = module.COURSE_ID")
                .where("settings.SELF_ENROLLMENT_TYPE != ?", CourseSelfEnrollmentType.NO_ONE)
                .distinct()
                .order("POSITION ASC"));

        List<CourseCategory> result = new ArrayList<>();
        for (CourseCategory category : categories) {
            // The helper filters each category's course settings, and a category is kept only if
            // at least one of them survives.
            if (!courseLearningAccessibilityHelper.filterBySelfEnrollmentType(category.getCourseSettings()).isEmpty()) {
                result.add(category);
            }
        }

        return result;
    }

    @Override
    public boolean isUncategorizedUsed() {
        try {
            // Finds settings rows that have no category link (the left join yields NULL), have at
            // least one module, and have a self-enrollment type other than NO_ONE. Backticks are
            // written here and then replaced with the quote string from getQuotes().
            String selectPublicUncategorizedCoursesWithModules = SqlStringBuilder.sqlBuilder()
                    .select("`AO_DDE40E_COURSE_SETTINGS`.`ID`")
                    .from("`AO_DDE40E_COURSE_SETTINGS`")
                    .leftJoin("`AO_DDE40E_CATEGORY_TO_COURSE`", "`AO_DDE40E_COURSE_SETTINGS`.`ID` = `AO_DDE40E_CATEGORY_TO_COURSE`.`COURSE_SETTINGS_ID`")
                    .join("`AO_DDE40E_COURSE_MODULE`", "`AO_DDE40E_COURSE_SETTINGS`.`COURSE_ID` = `AO_DDE40E_COURSE_MODULE`.`COURSE_ID`")
                    .where("`AO_DDE40E_CATEGORY_TO_COURSE`.`COURSE_SETTINGS_ID` IS NULL")
                    .and("`AO_DDE40E_COURSE_SETTINGS`.`SELF_ENROLLMENT_TYPE` != ?")
                    .build()
                    .replaceAll("`", getQuotes());
            // The single ? placeholder is bound to NO_ONE. The rows then pass through the same
            // helper filter that getUsedCategories uses.
            return !courseLearningAccessibilityHelper.filterBySelfEnrollmentType(ao.findWithSQL(CourseSettings.class, "ID",
                    selectPublicUncategorizedCoursesWithModules, new Object[]{CourseSelfEnrollmentType.NO_ONE})).isEmpty();
        } catch (Exception e) {
            log.error("Failed to find uncategorized courses", e);
            // On any failure the error is logged and true is returned, so uncategorized courses
            // are reported as present.
            return true;
        }
    }

    @Override
    public void delete(Integer id) {
        CourseCategory[] courseCategories = getCategories(id);
        if (courseCategories.length == 1) {
            // The link rows are removed before the category, so no CategoryToCourse row still
            // points at a deleted category.
            ao.delete(ao.find(CategoryToCourse.class, Query.select().where("COURSE_CATEGORY_ID = ?", id)));
            ao.delete(courseCategories);
        }
    }

    @Override
    public void rename(Integer id, String name) {
        CourseCategory[] courseCategories = getCategories(id);
        if (courseCategories.length == 1) {
            courseCategories[0].setName(name);
            courseCategories[0].save();
        }
    }

    @Override
    public CourseCategory[] getCategories(Integer id) {
        // Returns zero or one element, and callers act only when the length is exactly 1.
        return ao.find(CourseCategory.class, Query.select().where("ID = ?", id).limit(1));
    }
}
