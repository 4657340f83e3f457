/*
 * Shows the answers of one quiz attempt described by stateEntity, which must be set before
 * doDefault runs. doDefault loads the answers for the attempt's user, quiz and start date. It
 * orders them by the attempt's full question list and collects the ids of questions left
 * unanswered. The getters then serve these lists, their total, the time limit, the quiz page and
 * the related attempts.
 */
package com.norvonex.confluence.quiz.action.quiz;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.google.common.collect.Lists;
import com.norvonex.confluence.quiz.action.DefaultAction;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizAnswersEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.cache.DateFormatterCacheManager;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.utils.DurationHelper;

import java.util.ArrayList;
import java.util.List;

public class DefaultAnswersAction extends DefaultAction {

    protected DateFormatterCacheManager dateFormatterCacheManager;
    protected PageManager pageManager;
    protected ConfluencePermissionHelper confluencePermissionHelper;
    protected QuizStateEntity stateEntity;
    protected List<QuizAnswersEntity> entities;
    protected List<String> emptyQuestions;

    public String doDefault() throws Exception {
        if (stateEntity.getAnswers() == 0) {
            return "none";
        }

        // Copied into a new list because the loop below reorders it in place.
        entities = Lists.newArrayList(quizService.getAnswers(stateEntity.getUserId(), stateEntity.getQuizId(), stateEntity.getStartDate()));

        if (stateEntity.getAllQuestions() != null) {
            // Each listed id moves its matching answer to the end, so matched answers end up in
            // list order after any unmatched ones. For answers B, A, C and the list A,B: after A
            // the order is B, C, A, and after B it is C, A, B.
            for (String questionId : stateEntity.getAllQuestions().split(",")) {

                Long id = Long.valueOf(questionId);
                for (QuizAnswersEntity entity : entities) {
                    if (entity.getQuestionId().equals(id)) {
                        // Leaving the inner loop right after changing the list avoids a
                        // ConcurrentModificationException and moves only the first match.
                        entities.remove(entity);
                        entities.add(entity);
                        break;
                    }
                }
            }
        }

        String questionsStr = stateEntity.getQuestions();
        if(questionsStr != null && !questionsStr.isEmpty()) {
            emptyQuestions = Lists.newArrayList(questionsStr.split(","));
        } else {
            emptyQuestions = new ArrayList<>();
        }

        return SUCCESS;
    }

    public List<QuizAnswersEntity> getEntities() {
        return entities;
    }

    public List<String> getEmptyQuestions() {
        return emptyQuestions;
    }

    /**
     * Answered plus unanswered questions, valid only after doDefault has filled both lists. For
     * example, three answers and the ids 7,9 give 5.
     */
    public int getTotal() {
        return entities.size() + emptyQuestions.size();
    }

    public String getTimeLimit() {
        return DurationHelper.formatDuration(stateEntity.getTimeLimit());
    }

    public Page getPage() {
        return pageManager.getPage(stateEntity.getQuizId());
    }

    public QuizStateEntity getStateEntity() {
        return stateEntity;
    }

    public List<QuizStateEntity> getQuizStateEntities() {
        // Attempts are looked up under the session id when one is set, otherwise under this
        // state's own id.
        int id = (stateEntity.getSessionId() == null) ? stateEntity.getID() : stateEntity.getSessionId();
        return quizService.findAttempts(id);
    }

    public void setDateFormatterCacheManager(DateFormatterCacheManager dateFormatterCacheManager) {
        this.dateFormatterCacheManager = dateFormatterCacheManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setConfluencePermissionHelper(ConfluencePermissionHelper confluencePermissionHelper) {
        this.confluencePermissionHelper = confluencePermissionHelper;
    }
}
