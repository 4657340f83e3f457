/*
 * Lets a signed-in user review one recorded quiz attempt alongside every user's answers for the
 * same quiz and course. doDefault first checks view permission for the "qid" quiz and then loads
 * the state named by "id". That state must belong to the same quiz and must have the start date
 * given in "attempt" before control passes to the parent. The stateEntity it sets is what
 * getUserName and getUsersAnswer read afterwards.
 */
package com.norvonex.confluence.quiz.action.quiz;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.entity.quiz.answer.Answer;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReviewAction extends DefaultAnswersAction {
    @Override
    public boolean isPermitted() {
        return getAuthenticatedUser() != null;
    }

    @Override
    public String doDefault() throws Exception {
        Map<String, String[]> params = getParams();

        // Permission is checked before any state is loaded, so a user without view rights gets
        // "login" without a lookup.
        if (!confluencePermissionHelper.canView(getQuizId())) return "login";
        stateEntity = quizService.getStateTx(Integer.valueOf(params.get("id")[0]));

        if (!Long.valueOf(getQuizId()).equals(stateEntity.getQuizId())) return "none";

        // The attempt parameter works as a second key: id=7 with attempt=500 passes only if state
        // 7 started at 500.
        if (!stateEntity.getStartDate().equals(Long.valueOf(params.get("attempt")[0]))) return "none";

        return super.doDefault();
    }

    public String getUserName() {
        return super.getUserName(stateEntity);
    }

    public Map<Integer, Answer> getUsersAnswer() {
        Map<Integer, Answer> answerMap = new LinkedHashMap<>();
        DateFormatter dateFormatter = dateFormatterCacheManager.getDateFormatter();

        // Only the first state seen for each user id is kept, so the order from
        // findStatesForReview decides which attempt stands for a user. The LinkedHashMap keeps
        // that order for the view.
        for (QuizStateEntity entity : quizService.findStatesForReview(stateEntity.getQuizId(), stateEntity.getCourseId())) {
            if (!answerMap.containsKey(entity.getUserId())) {
                Answer.AnswerBuilder answerBuilder = Answer.newBuilder().setEntity(entity).setDateFormatter(dateFormatter);
                UserEntity userEntity = userEntityService.getUser(entity.getUserId());
                // External users are shown by their stored name, with their key passed as the
                // email. Other users are resolved to a Confluence user by key.
                if (userEntity.getExternal()) {
                    answerBuilder.setStudentName(userEntity.getName());
                    answerBuilder.setStudentEmail(userEntity.getKey());
                } else {
                    ConfluenceUser user = userAccessor.getExistingUserByKey(new UserKey(userEntity.getKey()));
                    answerBuilder.setStudent(user);
                }
                answerMap.put(entity.getUserId(), answerBuilder.build());
            }
        }

        return answerMap;
    }

    public long getQuizId() {
        return Long.parseLong(getParams().get("qid")[0]);
    }
}
