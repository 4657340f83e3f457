/*
 * Produces the feedback text for one answered question of an attempt, stored in body for getBody.
 * After the MailParams authorization check, doDefault needs a question id, a state with feedback
 * switched on, and an answer whose end time is set. It then asks the page manager for feedback on
 * the page version that was answered. Every other path returns "none", and so does feedback that
 * comes back empty.
 */
package com.norvonex.confluence.quiz.action.quiz;

import com.norvonex.confluence.quiz.action.DefaultViewContentAction;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.MailParams;

public class ViewFeedbackAction extends DefaultViewContentAction {
    private String body;

    public String doDefault() throws Exception {
        // body is reset first so getBody returns "" rather than null on every early "none" path.
        body = "";
        MailParams mailParams = getParam();

        if (!cqPermissionHelper.isUserAuthorized(mailParams)) return "login";

        QuizStateEntity entity = getStateEntity(mailParams);
        Long pageId = getQuestionId();
        if (pageId != null && entity != null) {
            if (entity.getShowFeedback() != null && entity.getShowFeedback()) {
                QuizAnswersEntity answersEntity = quizService.getAnswer(mailParams.getUid(), mailParams.getQid(), pageId, entity.getStartDate());
                if (answersEntity != null && answersEntity.getEndTime() != null) {
                    // A null correctness flag is passed as true, so an ungraded answer gets the
                    // correct-answer feedback.
                    body = quizPageManager.getFeedBack(pageId,
                            answersEntity.getPageVersion(),
                            answersEntity.getCorrect() == null || answersEntity.getCorrect(), getAuthor(entity), mailParams);
                    return body.isEmpty() ? "none" : "success";
                } else
                    return "none";
            } else
                return "none";
        } else
            return "none";
    }

    public String getBody() {
        return body;
    }


}
