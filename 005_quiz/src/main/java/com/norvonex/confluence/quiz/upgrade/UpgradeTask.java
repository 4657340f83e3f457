/*
 * Builds the initial quiz-to-question link table for model version 1 by scanning Confluence
 * content. upgrade pages through all quiz pages via ConfluenceContentSearcher and reads each
 * quiz's params from QuizMacroManager. It then finds the questions matching the quiz's labels and
 * inserts a QuizQuestionMap row for each pair not yet stored. Any exception stops the scan and is
 * logged, and upgrade still returns normally.
 */
package com.norvonex.confluence.quiz.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.AbstractPage;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizQuestionMap;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.manager.ConfluenceContentSearcher;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(ConfluenceContentSearcher.class);

    /**
     * Page size for the quiz search; the offset advances by the count actually returned, and a
     * page with fewer than 50 results ends the scan.
     */
    private static final int quizSearchLimit = 50;

    private ConfluenceContentSearcher confluenceContentSearcher;
    private QuizMacroManager quizMacroManager;

    public UpgradeTask(final ConfluenceContentSearcher confluenceContentSearcher, final QuizMacroManager quizMacroManager) {
        this.confluenceContentSearcher = confluenceContentSearcher;
        this.quizMacroManager = quizMacroManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        if (currentVersion.isSame(ModelVersion.valueOf("0"))) {
            ao.migrate(QuizQuestionMap.class);

            List<AbstractPage> quizzes = new ArrayList<AbstractPage>();
            int offset = 0;
            try {
                /* Generate map for each quiz and questions there */
                do {
                    quizzes = confluenceContentSearcher.findAllQuizzes(quizSearchLimit, offset);
                    offset += quizzes.size();
                    for (AbstractPage quiz : quizzes) {
                        QuizParams params = quizMacroManager.getQuizParams(quiz);
                        // The result is cast through a raw List so each question can be read as a
                        // Searchable, whose getId is stored in the link row.
                        List<Searchable> list = (List<Searchable>) (List) confluenceContentSearcher.findQuestions(params.getLabels(), null);
                        for (Searchable question : list) {
                            // An existing row for the same quiz and question is skipped, so a
                            // question matched twice or a pair already stored is not inserted
                            // again.
                            QuizQuestionMap[] maps = ao.find(QuizQuestionMap.class,
                                    Query.select()
                                            .where("QUIZ_ID = ? AND QUESTION_ID = ?", quiz.getId(), question.getId())
                                            .limit(1));

                            if (maps.length == 0) {
                                ao.create(QuizQuestionMap.class,
                                        new DBParam("QUIZ_ID", quiz.getId()),
                                        new DBParam("QUESTION_ID", question.getId()));
                            }
                        }
                    }
                } while (quizzes.size() == quizSearchLimit);

            } catch (Exception e) {
                log.error("Failed to upgrage quizzes", e);
            }
        }
    }
}
