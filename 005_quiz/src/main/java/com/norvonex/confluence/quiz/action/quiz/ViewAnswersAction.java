package com.norvonex.confluence.quiz.action.quiz;

import com.atlassian.confluence.util.GeneralUtil;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.Status;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.manager.QuizMacroManager;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

/**
 * Shows a finished attempt's answers to the user named in the MailParams from getParam. doDefault
 * returns "error" when there are no params or when the id looked up from the key differs from the
 * uid. It returns "login" when no old state exists. It returns "none" while the attempt is active
 * or when the quiz hides answers. Only otherwise does the parent run.
 */
public class ViewAnswersAction extends DefaultAnswersAction {
    private QuizMacroManager quizMacroManager;

    public void setQuizMacroManager(QuizMacroManager quizMacroManager) {
        this.quizMacroManager = quizMacroManager;
    }

    @Override
    public String doDefault() throws Exception {
        MailParams mailParams = getParam();
        if (mailParams == null || userEntityService.getUserId(mailParams.getKey()) != mailParams.getUid()) {
            return "error";
        }
        QuizParams quizParams = quizMacroManager.getQuizParams(mailParams.getQid());
        stateEntity = getOldStateEntity(mailParams);
        if (stateEntity == null) return "login";
        if (Status.isActive(stateEntity) || !quizParams.isShowAnswers()) return "none";
        return super.doDefault();
    }

    /**
     * Builds a per-state link token by encrypting new MailParams for that state under the current
     * key, then URL-encoding the result.
     */
    public String getQSD(QuizStateEntity entity) throws Exception {
        return GeneralUtil.urlEncode(QuizEncrypter.encrypt(new MailParams(entity, getParam().getKey())));
    }
}
