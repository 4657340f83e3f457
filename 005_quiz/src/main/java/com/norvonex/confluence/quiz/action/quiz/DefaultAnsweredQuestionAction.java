/*
 * Renders one quiz question, as a given user answered it, for review. doDefault checks access,
 * loads the question page and swaps in the page version stored with the answer. It then strips
 * feedback and prefixes the escaped title. For a finished answer it builds an AnsweredQuestion
 * with timing, answers and reviewer. Subclasses decide where the mail params come from, who may
 * view, and how the page body is rendered.
 */
package com.norvonex.confluence.quiz.action.quiz;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.quiz.answer.AnsweredQuestion;
import com.norvonex.confluence.quiz.manager.QuizPageManager;
import com.norvonex.confluence.quiz.utils.DurationHelper;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class DefaultAnsweredQuestionAction extends ReviewAction {

    protected AnsweredQuestion question;
    protected QuizPageManager quizPageManager;
    /**
     * Attempt number passed to the answer lookup; as a long field it is 0 until assigned.
     */
    protected long attempt;

    public void setQuizPageManager(QuizPageManager quizPageManager) {
        this.quizPageManager = quizPageManager;
    }

    @Override
    public String doDefault() throws Exception {
        Map<String, String[]> params = getParams();
        MailParams mailParams = getMailParams();

        Long qid = mailParams.getQid();
        if (!canView(qid)) {
            return "login";
        }

        // The questionId request parameter is required. A missing entry makes the array access
        // throw, and a non-numeric value throws NumberFormatException.
        Long pageId = Long.valueOf(params.get("questionId")[0]);
        AbstractPage page = pageManager.getAbstractPage(pageId);
        Integer uid = mailParams.getUid();
        if (page == null) {
            return "none";
        }

        QuizAnswersEntity entity = quizService.getAnswer(uid, qid, pageId, attempt);
        // Shows the question as it was when answered, not its current version.
        if (entity != null) {
            page = pageManager.getPageByVersion(page, entity.getPageVersion());
        }

        String body = getPageBody(page);
        body = quizPageManager.removeFeedback(body);
        body = "<h3>" + StringEscapeUtils.escapeHtml4(page.getDisplayTitle()) + "</h3>" + body;
        if (isQuestionAnswered(entity)) {

            // Time spent is the stored wasted time (zero when null) plus end minus start. For
            // example, wasted 5000, start 1000 and end 61000 give 65000 before formatting.
            long timeSpent = entity.getWastedTime() == null ? 0 : entity.getWastedTime();
            timeSpent += entity.getEndTime() - entity.getStartTime();
            question = new AnsweredQuestion(
                    body,
                    DurationHelper.formatDuration(timeSpent),
                    entity.getAnswers(),
                    entity.getCorrectAnswers(),
                    StringUtils.defaultString(entity.getSequence(), "empty")
            );
            // The reviewer is stored as a user key; if the key no longer resolves to a user, the
            // reviewer names stay unset.
            if (entity.getReviewer() != null) {
                ConfluenceUser user = userAccessor.getUserByKey(new UserKey(entity.getReviewer()));
                if (user != null) {
                    question.setReviewerName(user.getName());
                    question.setReviewerFullName(user.getFullName());
                }
            }
        } else {
            question = new AnsweredQuestion(body);
        }
        return "success";
    }

    /**
     * An answer counts as given only once its end time is set; a started but unfinished answer
     * shows the body alone.
     */
    private boolean isQuestionAnswered(QuizAnswersEntity entity) {
        return entity != null && entity.getEndTime() != null;
    }

    protected abstract MailParams getMailParams() throws Exception;

    protected abstract boolean canView(Long qid) throws Exception;

    protected abstract String getPageBody(AbstractPage page) throws Exception;

    public AnsweredQuestion getQuestion() {
        return question;
    }
}
