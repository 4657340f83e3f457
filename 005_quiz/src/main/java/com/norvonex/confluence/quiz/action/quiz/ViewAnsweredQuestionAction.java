package com.norvonex.confluence.quiz.action.quiz;

import com.atlassian.confluence.pages.AbstractPage;
import com.google.common.collect.Lists;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.Status;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Shows a single question from a finished attempt, addressed by the MailParams returned by
 * getParam. canView loads the old state for those params and copies its start date into attempt.
 * It grants access only when the attempt is no longer active, the user is authorized for the
 * params, the quiz shows answers, and the requested questionId is among the attempt's questions.
 * getPageBody renders the page as the state's author and keeps only the HTML half of the result.
 */
public class ViewAnsweredQuestionAction extends DefaultAnsweredQuestionAction {
    private QuizMacroManager quizMacroManager;

    public void setQuizMacroManager(QuizMacroManager quizMacroManager) {
        this.quizMacroManager = quizMacroManager;
    }

    @Override
    protected MailParams getMailParams() throws Exception {
        return getParam();
    }

    @Override
    protected boolean canView(Long qid) throws Exception {
        MailParams params = getMailParams();
        QuizStateEntity entity = getOldStateEntity(params);
        if (entity == null) return false;
        attempt = entity.getStartDate();

        QuizParams quizParams = quizMacroManager.getQuizParams(params.getQid());
        // The question check is a plain string match against the comma-split list: questionId "12"
        // passes for allQuestions "10,12,15".
        return !Status.isActive(entity) &&
                cqPermissionHelper.isUserAuthorized(params) &&
                quizParams.isShowAnswers() &&
                Lists.newArrayList(entity.getAllQuestions().split(",")).contains(getParams().get("questionId")[0]);
    }


    @Override
    protected String getPageBody(AbstractPage page) throws Exception {
        MailParams params = getMailParams();
        QuizStateEntity entity = quizService.getStateTx(params.getUid(), params.getQid(), params.getAid(), params.getRid());

        MutablePair<String, AbstractPage> pair = quizPageManager.renderPage(page, getAuthor(entity), params);
        return pair.getLeft();
    }

    @Override
    public boolean isPermitted() {
        return true;
    }
}
