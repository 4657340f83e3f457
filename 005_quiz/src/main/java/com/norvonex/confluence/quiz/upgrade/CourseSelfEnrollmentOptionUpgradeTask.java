/*
 * Fills the new self-enrollment type of every course settings row that lacks one when the model
 * moves from version 3 to 4. Global courses get ANYONE; all others get NO_ONE, and a null global
 * flag counts as not global.
 */
package com.norvonex.confluence.quiz.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.entity.course.CourseSelfEnrollmentType;

import net.java.ao.Query;

public class CourseSelfEnrollmentOptionUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Integer LIMIT = 500;

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("4");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        if (currentVersion.isSame(ModelVersion.valueOf("3"))) {
            ao.migrate(CourseSettings.class);
            CourseSettings[] course;
            do {
                // No offset is used: each saved row gets a non-null type and drops out of the IS
                // NULL filter, so every query returns the next unfilled rows, and a page shorter
                // than LIMIT means none are left.
                course = ao.find(CourseSettings.class,
                        Query.select()
                        .where("SELF_ENROLLMENT_TYPE IS NULL")
                        .limit(LIMIT));
                for (CourseSettings courseSettings : course) {
                    courseSettings.setSelfEnrollmentType(Boolean.TRUE.equals(courseSettings.getGlobal())
                    ? CourseSelfEnrollmentType.ANYONE
                    : CourseSelfEnrollmentType.NO_ONE);
                    courseSettings.save();
                }
            } while (course.length == LIMIT);
        }
    }

}
