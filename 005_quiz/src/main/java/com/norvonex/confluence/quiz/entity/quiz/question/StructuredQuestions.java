/*
 * Groups question pages by category in an insertion-ordered map, so categories come back in the
 * order they were added. Categories are registered with addCategory before questions are added to
 * them. The constructor that takes a plain page list stores it under a null key, which is how
 * uncategorised questions are held. Lookups either return one category's list or flatten all of
 * them.
 */
package com.norvonex.confluence.quiz.entity.quiz.question;

import com.atlassian.confluence.pages.AbstractPage;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StructuredQuestions {

    /**
     * The LinkedHashMap keeps categories in insertion order, and the map accepts a null key for
     * uncategorised pages.
     */
    private Map<QuestionCategory, List<AbstractPage>> questionCategoryListMap = new LinkedHashMap<>();

    public StructuredQuestions() {
    }


    public StructuredQuestions(List<AbstractPage> pages) {
        this();
        // Stores the given list itself under the null key, not a copy.
        questionCategoryListMap.put(null, pages);
    }

    public void addCategory(QuestionCategory category) {
        // Calling this for a category that is already present replaces its list with an empty one,
        // so any questions added before are dropped.
        questionCategoryListMap.put(category, new ArrayList<>());
    }

    public void addQuestion(QuestionCategory category, AbstractPage question) {
        // The category must have been added first. Otherwise get returns null and the add throws a
        // NullPointerException.
        questionCategoryListMap.get(category).add(question);
    }

    public Set<QuestionCategory> getCategories() {
        // Returns the map's live key view, which includes null when the object was built from a
        // plain page list.
        return questionCategoryListMap.keySet();
    }

    public Map<QuestionCategory, List<AbstractPage>> getQuestionCategoryListMap() {
        return questionCategoryListMap;
    }

    public List<AbstractPage> getQuestions(QuestionCategory category) {
        // A null category returns every question in every category, not only the pages stored
        // under the null key.
        if (category == null) {
            return getQuestions();
        } else {
            // Returns the map's own list, so changes to it change this object. A category that was
            // never added returns null.
            return questionCategoryListMap.get(category);
        }
    }

    public List<AbstractPage> getQuestions() {
        return questionCategoryListMap.values()
                .stream()
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }
}
