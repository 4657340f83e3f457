/*
 * Resolves an encrypted attachment descriptor to an attachment id once the descriptor's user and
 * record pass checks. getAttachmentId decrypts the descriptor into AttachmentParams. It requires a
 * matching quiz state or course enrollment, then compares the current Confluence user with the
 * stored user entity. Only then does it asks the attachments cache for the id. Each failed check
 * logs a warning and returns null. getUrlParam only decrypts and returns the URL parameter.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.cache.AttachmentsCacheManager;
import com.norvonex.confluence.quiz.entity.AttachmentParams;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizAttachmentManager {
    private static final Logger log = LoggerFactory.getLogger(QuizAttachmentManager.class);

    private AttachmentsCacheManager cacheManager;
    private UserEntityService userEntityService;
    private QuizService quizService;
    private CourseStateEntityService courseStateEntityService;
    private ConfluencePermissionHelper confluencePermissionHelper;

    public QuizAttachmentManager(AttachmentsCacheManager cacheManager, UserEntityService userEntityService,
                                 QuizService quizService, CourseStateEntityService courseStateEntityService,
                                 ConfluencePermissionHelper confluencePermissionHelper) {
        this.cacheManager = cacheManager;
        this.userEntityService = userEntityService;
        this.quizService = quizService;
        this.courseStateEntityService = courseStateEntityService;
        this.confluencePermissionHelper = confluencePermissionHelper;
    }

    public Long getAttachmentId(String descriptor) {
        // Descriptors shorter than 16 characters are rejected before any decryption is tried.
        if (descriptor.length() < 16) {
            log.warn(String.format("ATTACHMENT ERROR: DESCRIPTOR.length() < 16, descriptor=%s", descriptor));
            return null;
        }

        AttachmentParams params;
        try {
            // Any exception while decrypting or parsing is logged and turned into a null result.
            params = QuizEncrypter.decryptAttachmentParams(descriptor);
        } catch (Exception e) {
            log.error("ATTACHMENT ERROR: Failed to parse descriptor", e);
            return null;
        }

        // a record id of -1 skips the quiz/course state check
        if (params.getRecordId() != -1) {
            // The quiz state is tried first, then a course enrollment for the same user and record
            // ids. If neither exists the descriptor is refused.
            if (quizService.getStateTx(params.getUserId(), params.getQuizId(), params.getAuthorId(), params.getRecordId()) != null) {
                // quiz ok
            } else if (courseStateEntityService.getCourseEnrollWrapper(params.getUserId(), params.getQuizId(), params.getRecordId()).isPresent()) {
                // course ok
            } else {
                log.warn(String.format("ATTACHMENT ERROR: ENROLL NOT FOUND attachmentParams=%s", params));
                return null;
            }
        }

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // A user id of -1 skips every user check below.
        if (params.getUserId() != -1) {
            UserEntity userEntity = userEntityService.getUser(params.getUserId());
            // With no logged-in user, the stored user is accepted only if it is external or cannot
            // use Confluence. A user who could log in is refused.
            if (user == null) {
                if (userEntity.getExternal() || !confluencePermissionHelper.canUseConfluence(userEntity)) {
                    // ok
                } else {
                    log.warn(String.format("ATTACHMENT ERROR: USER NOT EXIST. USER_ENTITY ISN'T EXTERNAL. USER_ENTITY CAN USE CONFLUENCE attachmentParams=%s userEntity.key=%s userEntity.id=%d", params, userEntity.getKey(), userEntity.getID()));
                    return null;
                }
            } else {
                // With a logged-in user, the stored user must not be external and its key must
                // equal the current user's key.
                if (!userEntity.getExternal()) {
                    // ok
                } else {
                    log.warn(String.format("ATTACHMENT ERROR: USER EXISTS AND USER_ENTITY IS EXTERNAL attachmentParams=%s user.key=%s userEntity.key=%s", params, user.getKey().getStringValue(), userEntity.getKey()));
                    return null;
                }
                if (user.getKey().getStringValue().equals(userEntity.getKey())) {
                    // ok
                } else {
                    log.warn(String.format("ATTACHMENT ERROR: USER_KEY DOESN'T MATCH attachmentParams=%s user.key=%s userEntity.key=%s", params, user.getKey().getStringValue(), userEntity.getKey()));
                    return null;
                }
            }
        }

        // The cache is queried with the whole decrypted parameter set.
        return cacheManager.get(params);
    }

    /**
     * No length or access checks are made here; any decryption failure yields null.
     */
    public String getUrlParam(String descriptor) {
        try {
            return QuizEncrypter.decryptAttachmentParams(descriptor).getUrlParam();
        } catch (Exception e) {
            log.error("ATTACHMENT ERROR: Failed to to parse descriptor", e);
            return null;
        }
    }
}
