/*
 * Marks every quiz reminder without an entity type as a quiz reminder (type 0) when the model
 * moves from version 4 to 5.
 */
package com.norvonex.confluence.quiz.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizReminder;

import net.java.ao.Query;

public class ReminderTypeOfEntityUpgradeTask implements ActiveObjectsUpgradeTask {

    /**
     * Type code written into TYPE_OF_ENTITY for reminders that belong to quizzes.
     */
    private static final Integer QUIZ_TYPE = 0;

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("5");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        if (currentVersion.isSame(ModelVersion.valueOf("4"))) {
            ao.migrate(QuizReminder.class);
            // All matching rows are loaded in a single query with no paging, then each is updated
            // and saved.
            QuizReminder[] quizReminders = ao.find(QuizReminder.class,
                    Query.select()
                    .where("TYPE_OF_ENTITY IS NULL"));
            for(QuizReminder quizReminder:quizReminders){
                quizReminder.setTypeOfEntity(QUIZ_TYPE);
                quizReminder.save();
            }
        }
    }
}
