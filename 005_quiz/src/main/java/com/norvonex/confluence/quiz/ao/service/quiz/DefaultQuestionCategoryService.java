/*
 * Manages the question categories of each quiz, each row holding a quiz id, a name and a sort
 * order. getDefaultCategory always hands back some category, creating an empty-named one if the
 * quiz has none. remove relies on it to return the category that questions should fall back to.
 * Every lookup by id also filters on quiz id, so an id from another quiz is treated as missing.
 */
package com.norvonex.confluence.quiz.ao.service.quiz;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultQuestionCategoryService implements QuestionCategoryService {

    private ActiveObjects ao;

    public DefaultQuestionCategoryService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public QuestionCategory[] getQuestionCategories(Long quizId) {
        return ao.find(QuestionCategory.class,
                Query.select()
                        .where("QUIZ_ID = ?", quizId)
                        .order("ORDER ASC"));
    }

    @Override
    public QuestionCategory getDefaultCategory(Long quizId, Integer categoryId) {
        // Order of preference: the requested category if it belongs to the quiz, then the one with
        // the lowest ORDER, then a newly created category with an empty name.
        if (categoryId != null) {
            QuestionCategory[] categories = find(quizId, categoryId);
            if (categories.length > 0) {
                return categories[0];
            }
        }
        QuestionCategory[] categories = getQuestionCategories(quizId);
        if (categories.length == 0) {
            return create(quizId, "");
        } else {
            return categories[0];
        }
    }

    @Override
    public QuestionCategory create(Long quizId, String name) {
        QuestionCategory category = ao.create(QuestionCategory.class, new DBParam[0]);
        category.setQuizId(quizId);
        category.setName(name);
        // The order starts equal to the generated ID, which exists only once the row is created;
        // reorder later replaces it with list indices.
        category.setOrder(category.getID());
        category.save();
        return category;
    }

    @Override
    public void rename(Long quizId, int id, String name) {
        QuestionCategory[] categories = find(quizId, id);
        if (categories.length > 0) {
            categories[0].setName(name);
            categories[0].save();
        }
    }

    @Override
    public void reorder(Long quizId, List<Integer> ids) {
        // Each id gets its list index as order, e.g. [9, 4] gives 9 order 0 and 4 order 1; an id
        // not in this quiz is skipped but still uses up its index.
        for (int i = 0; i < ids.size(); i++) {
            QuestionCategory[] categories = find(quizId, ids.get(i));
            if (categories.length > 0) {
                categories[0].setOrder(i);
                categories[0].save();
            }
        }
    }

    @Override
    public int remove(Long quizId, List<Integer> ids) {
        // Parameters follow the placeholders, quiz id first, e.g. ids [4, 7] give ID IN (?, ?)
        // with params quizId, 4, 7.
        List<Object> params = new ArrayList<>();
        params.add(quizId);
        params.addAll(ids);

        QuestionCategory[] categories = ao.find(QuestionCategory.class,
                Query.select()
                        .where("QUIZ_ID = ? AND ID IN (" + ids.stream().map(v -> "?").collect(Collectors.joining(", ")) + ")",
                                params.toArray()));
        // Question mappings are deleted before their categories, so no mapping is left pointing at
        // a removed category.
        for (QuestionCategory category : categories) {
            ao.delete(category.getQuizQuestionMap());
        }
        ao.delete(categories);
        // Passing 0 first tries a category with id 0, then falls back to the lowest-order
        // remaining category, or creates one if all were removed.
        return getDefaultCategory(quizId, 0).getID();
    }

    @Override
    public QuestionCategory[] find(Long quizId, Integer id) {
        return ao.find(QuestionCategory.class, Query.select().where("QUIZ_ID = ? AND ID = ?", quizId, id).limit(1));
    }
}
