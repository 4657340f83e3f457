/*
 * Links questions to quizzes, one row per quiz and question pair, each holding a category and a
 * position used for ordering. add skips pairs that are already linked, and reorder rewrites
 * positions from a list. setCategory resolves the category through QuestionCategoryService, so an
 * unknown id still lands in a real category.
 */
package com.norvonex.confluence.quiz.ao.service.quiz;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizQuestionMap;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultQuizQuestionMapService implements QuizQuestionMapService {

    private ActiveObjects ao;
    private QuestionCategoryService categoryService;

    public DefaultQuizQuestionMapService(ActiveObjects ao, QuestionCategoryService categoryService) {
        this.ao = ao;
        this.categoryService = categoryService;
    }

    @Override
    public void add(Long quizId, Long questionId, QuestionCategory category) {
        // Adding an existing pair does nothing, so the category and position from the first add
        // are kept.
        if (find(quizId, questionId).length == 0) {
            QuizQuestionMap map = ao.create(QuizQuestionMap.class, new DBParam[0]);
            map.setQuizId(quizId);
            map.setQuestionId(questionId);
            map.setQuestionCategory(category);
            // A new mapping's position equals its ID, which exists only after create; reorder
            // later replaces it with list indices.
            map.setPosition(map.getID());
            map.save();
        }
    }

    @Override
    public void remove(Long quizId, Long questionId) {
        QuizQuestionMap[] maps = find(quizId, questionId);
        if (maps.length > 0) {
            ao.delete(maps);
        }
    }

    @Override
    public QuizQuestionMap[] getQuestions(Long quizId) {
        return ao.find(QuizQuestionMap.class, Query.select().where("QUIZ_ID = ?", quizId).order("POSITION ASC"));
    }

    @Override
    public int getQuestionsCount(Long quizId) {
        return ao.count(QuizQuestionMap.class, Query.select().where("QUIZ_ID = ?", quizId));
    }

    @Override
    public QuizQuestionMap[] getQuizzes(Long questionId) {
        return ao.find(QuizQuestionMap.class, Query.select().where("QUESTION_ID = ?", questionId));
    }

    @Override
    public void reorder(Long quizId, List<Long> ids) {
        // Position is the index in the list, e.g. [30, 12] sets question 30 to 0 and question 12
        // to 1; questions not in the quiz are skipped.
        for (int i = 0; i < ids.size(); i++) {
            QuizQuestionMap[] maps = find(quizId, ids.get(i));
            if (maps.length > 0) {
                maps[0].setPosition(i);
                maps[0].save();
            }
        }
    }

    @Override
    public void setCategory(Long quizId, Long id, Integer categoryId) {
        QuizQuestionMap[] maps = find(quizId, id);
        if (maps.length > 0) {
            // A null or unknown categoryId falls back to the quiz's lowest-order category, or to a
            // new one if the quiz has none.
            maps[0].setQuestionCategory(categoryService.getDefaultCategory(quizId, categoryId));
            maps[0].save();
        }
    }

    private QuizQuestionMap[] find(Long quizId, Long questionId) {
        return ao.find(QuizQuestionMap.class,
                Query.select().where("QUIZ_ID = ? AND QUESTION_ID = ?", quizId, questionId).limit(1));
    }
}
