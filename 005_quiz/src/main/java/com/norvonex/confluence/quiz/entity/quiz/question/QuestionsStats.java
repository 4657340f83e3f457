/*
 * Gathers question statistics in two forms: for each question id, the quiz pages that use it, and
 * a list of category stats in the order they are added. getQuestions flattens the categories into
 * a single list of question stats.
 */
package com.norvonex.confluence.quiz.entity.quiz.question;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class QuestionsStats {

    private Map<Long, List<AbstractPage>> questionsMap = new HashMap<>();
    private List<CategoryStats> stats = new ArrayList<>();

    /**
     * Puts the list under the question id, replacing any list stored earlier for that id.
     */
    public void setQuizzesForQuestion(long questionId, List<AbstractPage> quizzes) {
        questionsMap.put(questionId, quizzes);
    }

    public void addCategory(CategoryStats stat) {
        stats.add(stat);
    }

    public Map<Long, List<AbstractPage>> getQuestionsMap() {
        return questionsMap;
    }

    public List<CategoryStats> getStats() {
        return stats;
    }

    /**
     * Builds a new list on each call. Category order comes first, then the order in which stats
     * were added within each category, and duplicates are kept.
     */
    public List<QuestionStats> getQuestions() {
        return stats.stream()
                .map(CategoryStats::getStats)
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }
}
