/*
 * Transactional contract for a quiz's question categories: listing, looking up by id, creating,
 * renaming, reordering and removing them, and choosing the category to use when none or an unknown
 * one is given.
 */
package com.norvonex.confluence.quiz.ao.service.quiz;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;

import java.util.List;

@Transactional
public interface QuestionCategoryService {

    QuestionCategory[] getQuestionCategories(Long quizId);

    QuestionCategory getDefaultCategory(Long quizId, Integer categoryId);

    QuestionCategory create(Long quizId, String name);

    void rename(Long quizId, int id, String name);

    void reorder(Long quizId, List<Integer> ids);

    int remove(Long quizId, List<Integer> ids);

    QuestionCategory[] find(Long quizId, Integer id);
}
