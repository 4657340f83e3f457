/*
 * Moves quiz-to-question links to the version 3 model. Each quiz gets one unnamed category at
 * order 0, and every link is attached to its quiz's category and given a position. Links are read
 * in ID order in pages of LIMIT. Two maps keyed by quiz ID are kept across pages, so a quiz gets
 * only one category and its params are fetched once.
 */
package com.norvonex.confluence.quiz.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizQuestionMap;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.util.HashMap;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class QuestionCategoryUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final int LIMIT = 500;

    private QuizMacroManager macroManager;

    public QuestionCategoryUpgradeTask(final QuizMacroManager macroManager) {
        this.macroManager = macroManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        if (currentVersion.isSame(ModelVersion.valueOf("2"))) {
            ao.migrate(QuizQuestionMap.class, QuestionCategory.class);

            Map<Long, QuestionCategory> quizCategoryMap = new HashMap<Long, QuestionCategory>();
            Map<Long, QuizParams> quizParamsMap = new HashMap<Long, QuizParams>();

            QuizQuestionMap[] maps;
            int offset = 0;
            do {
                maps = ao.find(QuizQuestionMap.class, Query.select()
                        .limit(LIMIT)
                        .offset(offset)
                        .order("ID ASC"));

                for (QuizQuestionMap map : maps) {
                    if (!quizCategoryMap.containsKey(map.getQuizId())) {
                        QuestionCategory category = ao.create(QuestionCategory.class,
                                new DBParam("QUIZ_ID", map.getQuizId()),
                                new DBParam("NAME", ""),
                                new DBParam("ORDER", 0));
                        quizCategoryMap.put(map.getQuizId(), category);
                    }

                    // Position first defaults to the link's own ID, so links keep their insertion
                    // order when the quiz params give no order.
                    map.setQuestionCategory(quizCategoryMap.get(map.getQuizId()));
                    map.setPosition(map.getID());

                    if (!quizParamsMap.containsKey(map.getQuizId())) {
                        // A null result is cached too. HashMap keeps null values and containsKey
                        // then returns true, so a quiz without params is not looked up again.
                        quizParamsMap.put(map.getQuizId(), macroManager.getQuizParams(map.getQuizId().longValue()));
                    }

                    QuizParams params = quizParamsMap.get(map.getQuizId());
                    if (params != null) {
                        // The question's index in the quiz's questionsOrder list replaces the ID
                        // fallback. For example, the order [12, 7, 30] gives question 7 position
                        // 1, while a question absent from the list keeps its ID.
                        int position = params.getQuestionsOrder().indexOf(map.getQuestionId());
                        if (position != -1) {
                            map.setPosition(position);
                        }
                    }

                    map.save();
                }
                offset += LIMIT;
            } while (maps.length == LIMIT);
        }
    }
}
