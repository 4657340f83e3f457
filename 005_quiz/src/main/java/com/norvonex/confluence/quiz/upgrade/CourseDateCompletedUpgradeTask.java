/*
 * Sets the completed date of each finished course state (status 2) to its end date when the stored
 * model moves from version 6 to 7. The table is migrated first so the new column exists, then rows
 * are read in ID order in pages of LIMIT and each row is saved on its own.
 */
package com.norvonex.confluence.quiz.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;

import net.java.ao.Query;

public class CourseDateCompletedUpgradeTask implements ActiveObjectsUpgradeTask {

    /**
     * Page size; a page shorter than this ends the loop, so 250 finished rows are read as 100, 100
     * and 50, and exactly 200 rows take one extra empty query.
     */
    private static final int LIMIT = 100;

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("7");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        if (currentVersion.isSame(ModelVersion.valueOf("6"))) {
            ao.migrate(CourseStateEntity.class);
            CourseStateEntity[] courseStateEntities;
            int offset = 0;
            do {
                // status 2 = finished
                courseStateEntities = ao.find(CourseStateEntity.class,
                        Query.select()
                                .where("STATUS = ?", 2)
                                .limit(LIMIT)
                                .offset(offset)
                                .order("ID ASC"));

                for (CourseStateEntity courseStateEntity : courseStateEntities) {
                    courseStateEntity.setCompletedDate(courseStateEntity.getEndDate());
                    courseStateEntity.save();
                }
                // Offset paging holds here because the update never touches STATUS, so no row
                // leaves the filtered set between pages.
                offset += LIMIT;
            } while (courseStateEntities.length == LIMIT);
        }
    }
}
