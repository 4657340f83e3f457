/*
 * Builds the quiz attempts shown to a user by turning QuizStateEntity rows into Answer objects.
 * getAnswers walks the entities once and caches pages by ID and users by key. The first Answer
 * seen for a session is kept as its entry in the incomplete or complete list, and later answers of
 * that session are filed under oldAttempts. A second pass moves an incomplete entry to the
 * complete list when any later attempt of the same session is complete. Both lists are then sorted
 * by Answer's natural order. getAnswers resets userMap at its start, and getUser reads that map,
 * so concurrent calls on one instance share it.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.cache.DateFormatterCacheManager;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.quiz.answer.Answer;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizResultsHelper {

    private static final Logger log = LoggerFactory.getLogger(QuizResultsHelper.class);

    private DateFormatterCacheManager dateFormatterCacheManager;
    private QuizService quizService;
    private UserEntityService userEntityService;
    private PageManager pageManager;
    private UserAccessor userAccessor;

    /**
     * Stores lookups by user key, including null results, because getUser checks containsKey
     * rather than the value.
     */
    private Map<String, ConfluenceUser> userMap;

    public QuizResultsHelper(DateFormatterCacheManager dateFormatterCacheManager,
                             QuizService quizService,
                             UserEntityService userEntityService,
                             PageManager pageManager,
                             UserAccessor userAccessor) {
        this.dateFormatterCacheManager = dateFormatterCacheManager;
        this.quizService = quizService;
        this.userEntityService = userEntityService;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
    }

    /**
     * Anonymous callers get empty results. Otherwise the current user's states are resolved with
     * links but without per-student lookups.
     */
    public Answers getAnswersForCurrentUser() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return new Answers(new ArrayList<>(), new ArrayList<>(), new HashMap<>(), false);
        }
        return getAnswers(quizService.getUserStates(user.getKey().getStringValue()), false, true);
    }

    public Answers getAnswers(List<QuizStateEntity> entities, boolean setUser, boolean setUrl) {
        userMap = new HashMap<>();
        Map<Long, AbstractPage> pageMap = new HashMap<>();
        List<Answer> incompleteAnswers = new ArrayList<>();
        List<Answer> completeAnswers = new ArrayList<>();
        Map<Integer, List<Answer>> oldAttempts = new HashMap<>();
        boolean usedInCourse = false;

        for (QuizStateEntity entity : entities) {
            // A missing or deleted quiz page skips the entity entirely, so it appears in no list
            // and in no old attempts.
            if (pageMap.get(entity.getQuizId()) == null) {
                AbstractPage page = pageManager.getAbstractPage(entity.getQuizId());
                if (page == null || page.isDeleted()) {
                    continue;
                }
                pageMap.put(entity.getQuizId(), page);
            }
            // usedInCourse becomes true when a course page is first loaded, meaning some kept
            // entity has a course ID.
            if (entity.getCourseId() != null && pageMap.get(entity.getCourseId()) == null) {
                pageMap.put(entity.getCourseId(), pageManager.getAbstractPage(entity.getCourseId()));
                usedInCourse = true;
            }

            Answer answer = getAnswer(entity, pageMap, setUser, setUrl);
            // Later answers of a session go under oldAttempts, and that list never holds the first
            // answer. For example, in session 5, A1 (incomplete) then A2 (complete) leaves A1 in
            // the incomplete list and oldAttempts[5]=[A2].
            if (oldAttempts.containsKey(answer.getSessionId())) {
                oldAttempts.get(answer.getSessionId()).add(answer);
            } else {
                oldAttempts.put(answer.getSessionId(), new ArrayList<>());
                if (!answer.isComplete()) {
                    incompleteAnswers.add(answer);
                } else {
                    completeAnswers.add(answer);
                }
            }
        }

        // Iterates over a copy, so removing from incompleteAnswers inside the loop does not break
        // iteration. In the example, A1 moves to the complete list.
        for (Answer answer : new ArrayList<>(incompleteAnswers)) {
            boolean isIncomplete = true;
            List<Answer> oldAnswers = oldAttempts.get(answer.getSessionId());
            if (oldAnswers != null) {
                for (Answer oldAnswer : oldAnswers) {
                    if (oldAnswer.isComplete()) {
                        isIncomplete = false;
                        break;
                    }
                }
            }
            if (!isIncomplete) {
                incompleteAnswers.remove(answer);
                completeAnswers.add(answer);
            }
        }

        Collections.sort(incompleteAnswers);
        Collections.sort(completeAnswers);

        return new Answers(incompleteAnswers, completeAnswers, oldAttempts, usedInCourse);
    }

    /**
     * The author is resolved through the user entity service and the cached getUser.
     */
    private Answer getAnswer(QuizStateEntity entity, Map<Long, AbstractPage> pageMap, boolean userNeeded, boolean urlNeeded) {
        DateFormatter dateFormatter = dateFormatterCacheManager.getDateFormatter();
        Answer.AnswerBuilder answerBuilder = Answer.newBuilder()
                .setEntity(entity)
                .setPageMap(pageMap)
                .setDateFormatter(dateFormatter)
                .setAuthor(getUser(userEntityService.getUser(entity.getAuthor()).getKey()));

        String studentKey;
        if (userNeeded) {
            UserEntity userEntity = userEntityService.getUser(entity.getUserId());
            // An external student has no Confluence account, so its stored key is used as both the
            // student key and the email.
            if (userEntity.getExternal()) {
                studentKey = userEntity.getKey();
                answerBuilder.setStudentEmail(userEntity.getKey());
                answerBuilder.setStudentName(userEntity.getName());
            } else {
                ConfluenceUser student = getUser(userEntity.getKey());
                // Falls back to the stored key when no Confluence user matches it.
                studentKey = student != null ? student.getKey().getStringValue() : userEntity.getKey();
                answerBuilder.setStudent(student);
            }
        } else {
            // Reached from getAnswersForCurrentUser, which has already checked for a logged-in
            // user. Only this branch sets the retake-on-fail flag.
            ConfluenceUser student = AuthenticatedUserThreadLocal.get();
            studentKey = student.getKey().getStringValue();
            answerBuilder.setStudent(student);
            answerBuilder.setRetakeOnFailEnabled(quizService.isRetakeOnFail(entity));
        }

        if (urlNeeded) {
            try {
                // The link is the URL-encoded encrypted MailParams. When the state has no session
                // ID, the entity's own ID is used. On failure the answer is built without a URL.
                answerBuilder.setUrl(
                        GeneralUtil.urlEncode(
                                QuizEncrypter.encrypt(
                                        new MailParams(
                                                entity.getQuizId(),
                                                entity.getUserId(),
                                                entity.getAuthor(),
                                                studentKey,
                                                entity.getSessionId() == null ? entity.getID() : entity.getSessionId()))));
            } catch (Exception e) {
                log.error("Failed to create quiz link", e);
            }
        }

        return answerBuilder.build();
    }

    private ConfluenceUser getUser(String userKey) {
        if (!userMap.containsKey(userKey)) {
            userMap.put(userKey, userAccessor.getUserByKey(new UserKey(userKey)));
        }
        return userMap.get(userKey);
    }

    /**
     * Holds the lists and the map by reference, without copying them.
     */
    public class Answers {
        private List<Answer> incompleteAnswers;
        private List<Answer> completeAnswers;
        private Map<Integer, List<Answer>> oldAttempts;
        private boolean usedInCourse;

        public Answers(List<Answer> incompleteAnswers, List<Answer> completeAnswers, Map<Integer, List<Answer>> oldAttempts, boolean usedInCourse) {
            this.incompleteAnswers = incompleteAnswers;
            this.completeAnswers = completeAnswers;
            this.oldAttempts = oldAttempts;
            this.usedInCourse = usedInCourse;
        }

        public List<Answer> getIncompleteAnswers() {
            return incompleteAnswers;
        }

        public List<Answer> getCompleteAnswers() {
            return completeAnswers;
        }

        /**
         * Returns a new list with incomplete answers first, then complete ones.
         */
        public List<Answer> getAllAnswers() {
            return Stream.concat(incompleteAnswers.stream(), completeAnswers.stream()).collect(Collectors.toList());
        }

        public Map<Integer, List<Answer>> getOldAttempts() {
            return oldAttempts;
        }

        public boolean isUsedInCourse() {
            return usedInCourse;
        }

        public boolean hasIncompleteAnswers() {
            return !incompleteAnswers.isEmpty();
        }
    }
}
