/*
 * Builds answer statistics for the quiz macro on a page, grouped by question category. getStats
 * reads the page's quiz parameters and finds the categorised question pages. In index mode it
 * searches by the quiz labels within a space; otherwise it looks them up from the page and the
 * current user. For each question it loads the stored answers and discards those with no
 * correctness value. It then adds counts, correct answers and durations to a QuestionStats, and
 * rolls them up into that question's CategoryStats. XHTML parse failures surface as
 * MacroExecutionException.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.cache.DateFormatterCacheManager;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.entity.quiz.question.CategoryStats;
import com.norvonex.confluence.quiz.entity.quiz.question.QuestionParams;
import com.norvonex.confluence.quiz.entity.quiz.question.QuestionStats;
import com.norvonex.confluence.quiz.entity.quiz.question.QuestionsStats;
import com.norvonex.confluence.quiz.entity.quiz.question.StructuredQuestions;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionStatsHelper {
    private static final Logger log = LoggerFactory.getLogger(QuestionStatsHelper.class);

    private QuizService quizService;
    private QuizMacroManager quizMacroManager;
    private ConfluenceContentSearcher confluenceContentSearcher;
    private DateFormatterCacheManager dateFormatterCacheManager;

    public QuestionStatsHelper(QuizService quizService,
                               QuizMacroManager quizMacroManager,
                               ConfluenceContentSearcher confluenceContentSearcher,
                               DateFormatterCacheManager dateFormatterCacheManager) {
        this.quizService = quizService;
        this.quizMacroManager = quizMacroManager;
        this.confluenceContentSearcher = confluenceContentSearcher;
        this.dateFormatterCacheManager = dateFormatterCacheManager;
    }

    public QuestionsStats getStats(ContentEntityObject ceo, boolean isIndex, String spaceKey)
            throws com.atlassian.confluence.macro.MacroExecutionException {
        QuizParams quizParams;
        try {
            // The XhtmlException is rethrown as the declared MacroExecutionException, with the
            // original kept as its cause.
            quizParams = quizMacroManager.getQuizParams(ceo);
        } catch (XhtmlException e) {
            throw new MacroExecutionException(e);
        }
        QuestionsStats stats = new QuestionsStats();
        StructuredQuestions structuredQuestions;
        if (isIndex) {
            structuredQuestions = confluenceContentSearcher.findStructuredQuestions(quizParams.getLabels(), spaceKey);
        } else {
            // The user comes from the request thread and is null for an anonymous request.
            structuredQuestions = confluenceContentSearcher.findStructuredQuestions(ceo.getId(), AuthenticatedUserThreadLocal.get());
        }

        // Fetched once, so every question's creation date below is formatted with the same
        // formatter.
        DateFormatter dateFormatter = dateFormatterCacheManager.getDateFormatter();
        for (QuestionCategory category : structuredQuestions.getCategories()) {
            CategoryStats categoryStats = new CategoryStats(category);
            for (AbstractPage page : structuredQuestions.getQuestions(category)) {
                List<QuizAnswersEntity> answers;
                // In index mode answers are looked up by question page id alone; otherwise by this
                // page's id together with the question id.
                if (isIndex) {
                    answers = quizService.getAnswers(page.getId());
                } else {
                    answers = quizService.getAnswers(ceo.getId(), page.getId());
                }

                // Answers whose correctness is null are removed in place before anything is
                // counted. They add to neither totals nor durations, and the Boolean unboxing in
                // the if below never sees a null.
                Iterator<QuizAnswersEntity> iterator = answers.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getCorrect() == null) {
                        iterator.remove();
                    }
                }

                String created = dateFormatter.formatDateTime(page.getCreationDate());
                QuestionParams questionParams = null;
                try {
                    questionParams = quizMacroManager.getQuestionParam(page);
                } catch (XhtmlException e) {
                    throw new MacroExecutionException(e);
                }
                QuestionStats questionStats = new QuestionStats(page, created, questionParams);
                // Only the remaining answers count: five stored answers with one null correctness
                // give a total of 4.
                questionStats.setTotal(answers.size());
                categoryStats.addTotal(answers.size());
                for (QuizAnswersEntity entity : answers) {
                    if (entity.getCorrect()) {
                        questionStats.incSucceeded();
                        categoryStats.incSucceeded();
                    }
                    // Each answer adds end minus start, plus wasted time when present. Start 1000,
                    // end 4000 and wasted 500 add 3500.
                    questionStats.addDuration(entity.getEndTime() - entity.getStartTime());
                    if (entity.getWastedTime() != null) {
                        questionStats.addDuration(entity.getWastedTime());
                    }
                }
                // Added after the answer loop, so each question's full duration reaches its
                // category exactly once.
                categoryStats.addDuration(questionStats.getDurationMillis());
                categoryStats.addQuestionStats(questionStats);

                // Quiz lookups per question run only in index mode, one search per question page.
                if (isIndex) {
                    stats.setQuizzesForQuestion(
                            page.getId(),
                            confluenceContentSearcher.findQuizzes(page.getId()));
                }
            }
            // A category is added even when it yields no questions.
            stats.addCategory(categoryStats);
        }
        return stats;
    }
}
