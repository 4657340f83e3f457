/*
 * Base for the quiz web actions. It reads the current request's parameter map, decrypts the qsd
 * parameter into MailParams, and uses those params to check permission and to load quiz state. The
 * services are set through the setters and must be present before any method that uses them runs.
 * Subclasses share the protected fields and the template names. getStateEntity looks up state
 * either by user, quiz, author and record ids, or, when oldAttempt=true, by record id alone, and
 * then checks that state against the same ids.
 */
package com.norvonex.confluence.quiz.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import java.util.Map;

public class DefaultAction extends ConfluenceActionSupport {

    /**
     * Result names that subclasses return from their actions, alongside the inherited SUCCESS and
     * ERROR.
     */
    protected static final String DELETED_TEMPLATE = "deleted";
    protected static final String OVERDUE_TEMPLATE = "overdue";
    protected static final String START_TEMPLATE = "start";
    protected static final String CANCELLED_TEMPLATE = "cancelled";

    protected CQPermissionHelper cqPermissionHelper;
    protected QuizService quizService;
    protected UserEntityService userEntityService;
    protected UserAccessor userAccessor;
    protected AccessModeCompatService accessModeCompatService;

    public void setQuizService(QuizService quizService) {
        this.quizService = quizService;
    }

    public void setUserEntityService(UserEntityService userEntityService) {
        this.userEntityService = userEntityService;
    }

    public void setCqPermissionHelper(CQPermissionHelper cqPermissionHelper) {
        this.cqPermissionHelper = cqPermissionHelper;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    @Override
    public boolean isPermitted() {
        try {
            // The permission helper decides from the decrypted qsd params. When qsd is absent it
            // receives null.
            MailParams params = getParam();
            return cqPermissionHelper.isUserAuthorized(params);
        } catch (Exception e) {
            return true;
        }
    }

    protected MailParams getParam() throws Exception {
        Object param = getParams().get("qsd");
        // Returns null when the request has no qsd parameter. Otherwise only the first qsd value
        // is decrypted, and any decryption exception goes to the caller.
        if (param == null) {
            return null;
        } else {
            return QuizEncrypter.decrypt(((String[]) param)[0]);
        }
    }

    /**
     * Gets a parameter from the url.
     *
     * @param name - parameter name which will be extracted from url.
     * @return - url-encoded value of parameter.
     */
    public String getUrlParam(String name) {
        Object param = getParams().get(name);
        if (param == null) {
            return null;
        } else {
            // Only the first value is used when the parameter repeats. It is URL-encoded again so
            // it can be placed directly into another URL.
            return GeneralUtil.urlEncode(((String[]) param)[0]);
        }
    }

    public Map<String, String[]> getParams() {
        // Read from the current request on every call rather than cached, so it always reflects
        // the request being served.
        return new StaticHttpContext().getRequest().getParameterMap();
    }


    public boolean isReadOnlyMode() {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    public String getUserName(QuizStateEntity stateEntity) {
        UserEntity userEntity = userEntityService.getUser(stateEntity.getUserId());
        // External users are shown by their stored key as is. Internal users are resolved through
        // the user accessor to their full name.
        if (userEntity.getExternal()) {
            return userEntity.getKey();
        } else {
            return userAccessor.getUserByKey(new UserKey(userEntity.getKey())).getFullName();
        }
    }

    protected ConfluenceUser getAuthor(QuizStateEntity entity) {
        return getAuthor(entity.getAuthor());
    }

    protected ConfluenceUser getAuthor(Integer authorId) {
        // Maps the plugin's integer user id to its stored key, then looks up the Confluence user
        // with that key.
        UserEntity userEntity = userEntityService.getUser(authorId);
        return userAccessor.getUserByKey(new UserKey(userEntity.getKey()));
    }

    protected QuizStateEntity getStateEntity(MailParams params) {
        Map<String, String[]> queryParams = getParams();
        // Only the exact value "true" selects the old-attempt lookup. Any other value, or no
        // parameter, uses the four-id lookup.
        if (queryParams.get("oldAttempt") != null && "true".equals(queryParams.get("oldAttempt")[0])) {
            return getOldStateEntity(params);
        }
        return quizService.getStateTx(params.getUid(), params.getQid(), params.getAid(), params.getRid());
    }

    protected QuizStateEntity getOldStateEntity(MailParams params) {
        QuizStateEntity entity = quizService.getStateTx(params.getRid());
        // The state is fetched by record id alone and returned only if its user, quiz and author
        // ids all equal those in params. A record id whose state belongs to different ids yields
        // null.
        if (entity.getUserId().equals(params.getUid()) && entity.getQuizId().equals(params.getQid())
                && entity.getAuthor().equals(params.getAid())) {
            return entity;
        } else {
            return null;
        }
    }
}
