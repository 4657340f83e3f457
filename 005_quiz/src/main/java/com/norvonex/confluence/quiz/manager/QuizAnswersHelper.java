/*
 * Builds an AnswersReport of students' quiz answers from macro parameters. buildReport resolves
 * quiz and student ids and turns each quiz's stored states into answers through QuizResultsHelper.
 * When show-answers is true, it also attaches to each answer the option texts the student picked.
 * Three maps act as per-instance caches. questions maps question page ids to pages.
 * questionVariant and questionTypes are keyed by question id and page version, and hold that
 * version's option list and question type.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.GroupManager;
import com.google.common.collect.Lists;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.entity.quiz.answer.Answer;
import com.norvonex.confluence.quiz.entity.quiz.answer.AnswerVariants;
import com.norvonex.confluence.quiz.entity.quiz.answer.AnswersReport;
import com.norvonex.confluence.quiz.utils.MacroParameterResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizAnswersHelper {
    private static final Logger log = LoggerFactory.getLogger(QuizAnswersHelper.class);

    private QuizService quizService;
    private PageManager pageManager;
    private QuizPageManager quizPageManager;
    private QuizMacroManager quizMacroManager;
    private UserEntityService userEntityService;
    private UserAccessor userAccessor;
    private ConfluenceContentSearcher confluenceContentSearcher;
    private GroupManager groupManager;
    private QuizResultsHelper quizResultsHelper;
    private MacroParameterResolver macroParameterResolver;

    /**
     * Filled at most once per "questionId-pageVersion" key in getVariants, then reused for later
     * answers to the same page version.
     */
    private Map<String, List<String>> questionVariant;
    /**
     * Insertion order keeps question pages in the order they were first met; the report receives
     * this map.
     */
    private Map<Long, AbstractPage> questions;
    /**
     * Has no entry for a key whose question type could not be read.
     */
    private Map<String, String> questionTypes;

    public QuizAnswersHelper(QuizService quizService,
                             PageManager pageManager,
                             QuizPageManager quizPageManager,
                             QuizMacroManager quizMacroManager,
                             UserEntityService userEntityService,
                             UserAccessor userAccessor,
                             ConfluenceContentSearcher confluenceContentSearcher,
                             GroupManager groupManager,
                             QuizResultsHelper quizResultsHelper,
                             MacroParameterResolver macroParameterResolver){
        this.quizService = quizService;
        this.pageManager = pageManager;
        this.quizPageManager = quizPageManager;
        this.quizMacroManager = quizMacroManager;
        this.userEntityService = userEntityService;
        this.userAccessor = userAccessor;
        this.confluenceContentSearcher = confluenceContentSearcher;
        this.groupManager = groupManager;
        this.quizResultsHelper = quizResultsHelper;
        this.macroParameterResolver = macroParameterResolver;

        this.questionVariant = new HashMap<String, List<String>>();
        this.questions = new LinkedHashMap<Long, AbstractPage>();
        this.questionTypes = new HashMap<String, String>();
    }

    public AnswersReport buildReport(Map<String, String> params, ContentEntityObject ceo) {
        List<Long> quizIds = macroParameterResolver.resolveQuizzesIds(params, ceo);
        List<Integer> studentIds = macroParameterResolver.resolveStudentsIds(params);

        AnswersReport report = new AnswersReport(ceo.getId(), quizIds);
        // A fresh helper is built for each report, so its caches start empty and are not shared
        // with this instance or earlier reports.
        QuizAnswersHelper answersHelper = new QuizAnswersHelper(
                quizService,
                pageManager,
                quizPageManager,
                quizMacroManager,
                userEntityService,
                userAccessor,
                confluenceContentSearcher,
                groupManager,
                quizResultsHelper,
                macroParameterResolver);
        // parseBoolean yields false for a missing parameter or any value other than "true" (case
        // ignored).
        boolean showAnswers = Boolean.parseBoolean(params.get("show-answers"));
        for (Long quizId : quizIds) {
            List<QuizStateEntity> entities = quizService.getStates(quizId, studentIds);
            QuizResultsHelper.Answers answersResults = quizResultsHelper.getAnswers(entities, true, false);
            report.addAnswers(quizId, answersResults);
            if (showAnswers) {
                List<Answer> quizAnswers = new ArrayList<Answer>(answersResults.getAllAnswers());
                for (Answer answer : quizAnswers) {
                    // Each answer gets a map from question page id to the variants the student
                    // gave.
                    answer.setVariants(answersHelper.getVariants(answer));
                }
            }
        }

        // The question pages are only gathered inside getVariants, so with show-answers off this
        // map stays empty.
        report.setQuestionPagesMap(answersHelper.getQuestions());
        report.setColumns(params.get("columns"));
        return report;
    }

    /**
     * Builds the variants for one attempt, identified by student, quiz and start time, keyed by
     * question page id.
     */
    private Map<Long, AnswerVariants> getVariants(Answer answer) {
        Map<Long, AnswerVariants> variants = new HashMap<Long, AnswerVariants>();

        // Every question listed in the comma-separated allQuestions first gets a placeholder
        // AnswerVariants(true), so unanswered questions still appear. Stored answers below
        // overwrite it. With "12,15" and only question 12 answered, 15 keeps its placeholder. A
        // non-numeric id makes Long.parseLong throw.
        if (answer.getAllQuestions() != null && !answer.getAllQuestions().isEmpty()) {
            for (String id : answer.getAllQuestions().split(",")) {
                long pageId = Long.parseLong(id);
                updateQuestions(pageId);
                variants.put(pageId, new AnswerVariants(true));
            }
        }

        for (QuizAnswersEntity answersEntity : quizService.getAnswers(answer.getStudentId(), answer.getQuizId(), answer.getStartedMs())) {
            String userAnswer = answersEntity.getAnswers();
            // Question 12 stored at page version 3 gives the key "12-3", so options are read
            // separately for each page version.
            String questionId = answersEntity.getQuestionId() + "-" + answersEntity.getPageVersion();
            // Must run before the lookup below, which reads this page from the questions map to
            // fetch the stored version.
            updateQuestions(answersEntity.getQuestionId());
            AnswerVariants answerVariants = new AnswerVariants();
            // Non-reviewable answers hold comma-separated option numbers; reviewable ones are free
            // text, shown HTML-encoded below.
            if (!Boolean.TRUE.equals(answersEntity.getReviewable())) {
                List<String> optionNumbers = Lists.newArrayList(userAnswer.split(","));
                // remove drops only the first empty entry; the isEmpty check in the loop skips any
                // others.
                optionNumbers.remove("");
                // When no sequence is stored, the option numbers are used directly as indexes.
                List<String> sequence = answersEntity.getSequence() == null
                        ? null
                        : Lists.newArrayList(answersEntity.getSequence().split(","));
                if (!questionVariant.containsKey(questionId)) {
                    AbstractPage page = pageManager.getPageByVersion(
                            this.questions.get(answersEntity.getQuestionId()),
                            answersEntity.getPageVersion());
                    questionVariant.put(questionId, quizPageManager.getAnswersOptions(page));
                    try {
                        questionTypes.put(questionId, quizMacroManager.getQuestionParam(page).getType());
                    } catch (XhtmlException e) {
                        // The failure is only logged, so answers to this page version carry no
                        // type.
                        log.error("Failed to get question type", e);
                    }
                }
                List<String> allOptions = questionVariant.get(questionId);
                for (String n : optionNumbers) {
                    if (!n.isEmpty()) {
                        // With sequence "2,0,1" and stored option "0", indexOf gives 1, so the
                        // option at index 1 is taken; without a sequence "0" picks index 0. A
                        // non-numeric option makes Integer.valueOf throw.
                        int number = sequence == null
                                ? Integer.valueOf(n)
                                : sequence.indexOf(n);
                        // Numbers outside the option list, including -1 when a number is missing
                        // from the sequence, are skipped.
                        if (number >= 0 && number < allOptions.size()) {
                            answerVariants.addVariant(allOptions.get(number));
                        }
                    }
                }
                if (questionTypes.get(questionId) != null) {
                    answerVariants.setType(questionTypes.get(questionId));
                }
            } else {
                answerVariants.addVariant(GeneralUtil.htmlEncode(userAnswer));
                answerVariants.setType("Free text");
            }

            // Keyed by question id without version, so a later entity for the same question
            // replaces an earlier one.
            variants.put(answersEntity.getQuestionId(), answerVariants);
        }
        return variants;
    }

    public Map<Long, AbstractPage> getQuestions() {
        return questions;
    }

    private void updateQuestions(long pageId) {
        if (!questions.containsKey(pageId)) {
            AbstractPage question = pageManager.getAbstractPage(pageId);
            questions.put(pageId, question);
        }
    }
}
