/*
 * Serves the next or a requested question of a running attempt and records that the user has
 * started it. doDefault resolves the page id, checks it against the state's question lists and
 * renders the page. It then shuffles the answer inputs when the question asks for that, records
 * which positions are correct and how shuffled positions map back, and strips the correct markers
 * from the HTML. Finally it either starts a new answer record or resumes the existing one, and
 * getQuestion exposes the Question built for the view.
 */
package com.norvonex.confluence.quiz.action.quiz;

import com.atlassian.confluence.pages.AbstractPage;
import com.google.common.collect.Lists;
import com.norvonex.confluence.quiz.action.DefaultViewContentAction;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.quiz.question.Question;
import com.norvonex.confluence.quiz.entity.quiz.question.QuestionParams;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

public class ViewQuestionAction extends DefaultViewContentAction {
    /**
     * Matches one answer input: group 2 is its hex id and group 3 is the optional checked
     * attribute that marks a correct option in the rendered page.
     */
    private static final Pattern INPUT = Pattern.compile("<input class=\"quiz-answer\" type=\"(radio|checkbox)\" name=\"quiz-answer\" id=\"([0-9a-f]+)\"( checked=\".*?\")?");
    private static final String QUIZ_ENROLL_DELETED_TEMPLATE = "quiz-enroll-deleted";
    private static final int ID_MATCHER_GROUP = 2;
    private static final int CHECKED_MATCHER_GROUP = 3;

    private QuizMacroManager quizMacroManager;
    private Question question;

    public void setQuizMacroManager(QuizMacroManager quizMacroManager) {
        this.quizMacroManager = quizMacroManager;
    }

    public String doDefault() throws Exception {
        MailParams params = getParam();
        if (!cqPermissionHelper.isUserAuthorized(params)) return "login";
        final Long questionId = getQuestionId();
        // Without an explicit questionId the service supplies the next question, and null means it
        // has none to give.
        Long pageId = questionId != null ? questionId : quizService.getNextQuestion(params.getUid(), params.getQid(), params.getAid(), params.getRid());
        QuizStateEntity entity = quizService.getStateTx(params.getUid(), params.getQid(), params.getAid(), params.getRid());
        if (entity == null || Boolean.TRUE.equals(entity.getDeleted())) return QUIZ_ENROLL_DELETED_TEMPLATE;

        // On resubmit with nothing returned, the attempt restarts from the first id in
        // allQuestions.
        if (pageId == null && entity.getResubmit() != null && entity.getResubmit()) {
            pageId = Long.valueOf(entity.getAllQuestions().split(",")[0]);
        }
        if (pageId == null) return "none";

        // A page missing from the state's questions list counts as answered. A null list is
        // treated as empty, so every page then counts as answered.
        boolean answered = !Lists.newArrayList(StringUtils.defaultString(entity.getQuestions()).split(",")).contains(pageId.toString());
        // Rejects a requested id that is not part of the attempt, and rejects an answered page
        // unless resubmit is on.
        if ((questionId != null && !Lists.newArrayList(entity.getAllQuestions().split(",")).contains(pageId.toString())) ||
                (answered && (entity.getResubmit() == null || !entity.getResubmit())))
            return "none";

        QuizAnswersEntity answersEntity = null;
        Integer pageVersion = null;
        // An answered page is rendered at the version stored with its answer, so the options match
        // what was shown then.
        if (answered) {
            answersEntity = quizService.getAnswer(params.getUid(), params.getQid(), pageId, entity.getStartDate());
            pageVersion = answersEntity.getPageVersion();
        }

        //noinspection unchecked
        MutablePair<String, AbstractPage> pair = quizPageManager.renderPage(pageId, pageVersion, getAuthor(entity), params);
        AbstractPage page = pair.getRight();
        String body = pair.getLeft();
        body = quizPageManager.removeFeedback(body);

        // A free-text review textarea in the body marks the answer as reviewable, and that flag is
        // passed to startAnswer.
        boolean reviewable = body.contains("<textarea class=\"textarea free-text-answer-review\">");

        List<String> answers = quizPageManager.getAnswers(body);
        // The pre-shuffle copy lets each original answer be located in the body and replaced.
        List<String> originalAnswers = new ArrayList<String>(answers);

        QuestionParams questionParams = quizMacroManager.getQuestionParam(page);
        boolean random = questionParams.getRandom();

        // Only a fresh answer is shuffled. A resumed one keeps the rendered order and gets its
        // stored sequence instead.
        if (!answered && random) {
            Collections.shuffle(answers, new Random());
        }

        List<Integer> sequence = new ArrayList<Integer>();
        List<String> correct = new ArrayList<String>();

        if (!"Free text (checked automatically)".equals(questionParams.getType())) {
            for (String originalAnswer : originalAnswers) {
                // sequence[k] is the shuffled position of original answer k. For example,
                // originals A,B,C shuffled to C,A,B give 1,2,0.
                sequence.add(answers.indexOf(originalAnswer));
            }

            for (int i = 0; i < answers.size(); i++) {
                Matcher matcher = INPUT.matcher(answers.get(i));
                // A checked input is correct, so its shuffled index is added to correct and the
                // checked attribute is cut from the HTML. Every matched input is then tagged
                // data-processed.
                if (matcher.find()) {
                    if (matcher.group(CHECKED_MATCHER_GROUP) != null) {
                        correct.add(Integer.toString(i));
                        answers.set(i, answers.get(i).replace(
                                matcher.group(ID_MATCHER_GROUP) + "\"" + matcher.group(CHECKED_MATCHER_GROUP),
                                matcher.group(ID_MATCHER_GROUP) + "\""));
                    }
                    answers.set(i, answers.get(i).replace(matcher.group(ID_MATCHER_GROUP) + "\"", matcher.group(ID_MATCHER_GROUP) + "\" data-processed"));
                }

                // Puts the answer now at position i in place of the original answer i, which
                // writes the shuffled order into the body.
                body = body.replace(originalAnswers.get(i), answers.get(i));
            }
        } else {
            // For automatically checked free text, correct holds the encoded option texts from the
            // page and the answer markup is removed from the body.
            correct = quizPageManager.getEncodedAnswersOptionTexts(page);
            body = quizPageManager.removeAnswers(body);
        }

        // The title is HTML-escaped before being prepended as a heading.
        body = "<h3>" + StringEscapeUtils.escapeHtml4(page.getDisplayTitle()) + "</h3>" + body;

        // The deadline is start date plus time limit. Skip is offered only when the attempt allows
        // it and more than one question id is still listed.
        question = new Question(body, pageId,
                entity.getStartDate(), entity.getStartDate() + entity.getTimeLimit(),
                entity.getSkip() && StringUtils.defaultString(entity.getQuestions()).split(",").length > 1,
                entity.getTotal(), entity.getAnswers());
        if (!answered) {

            // The new answer record stores the page version shown, the correct positions and the
            // shuffle sequence for later grading.
            answersEntity = quizService.startAnswer(params.getUid(), params.getQid(), params.getAid(), pageId, page.getVersion(),
                    entity.getStartDate(), correct, sequence, reviewable);
            if (random) {
                question.setStarted(answersEntity.getStartTime());
            }
        } else {
            // When resuming, the existing record is watched again and its saved answers and
            // sequence are handed to the view, with "empty" used when the sequence is null.
            quizService.startWatchingQuestion(answersEntity);
            question.setAnswers(answersEntity.getAnswers());

            question.setSequence(StringUtils.defaultString(answersEntity.getSequence(), "empty"));
        }
        return "success";
    }

    public Question getQuestion() {
        return question;
    }
}
