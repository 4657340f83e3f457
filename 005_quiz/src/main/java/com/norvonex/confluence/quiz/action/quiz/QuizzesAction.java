/*
 * Backs a user-profile page listing quiz results. The three collaborators are injected through
 * setters, and doDefault always returns "success". The view then reads the current user's answers,
 * whether the license is active and whether read-only access mode is enabled, all through the
 * getters.
 */
package com.norvonex.confluence.quiz.action.quiz;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuizResultsHelper;

public class QuizzesAction extends AbstractUserProfileAction {
    private LicenseManager licenseManager;
    private QuizResultsHelper quizResultsHelper;
    private AccessModeCompatService accessModeCompatService;

    public void setQuizResultsHelper(QuizResultsHelper quizResultsHelper) {
        this.quizResultsHelper = quizResultsHelper;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    @Override
    public String doDefault() throws Exception {
        return "success";
    }

    /**
     * Each call asks the helper again, so nothing is cached between repeated reads in one view.
     */
    public QuizResultsHelper.Answers getAnswers() {
        return quizResultsHelper.getAnswersForCurrentUser();
    }

    public boolean isLicensed() {
        return licenseManager.isActive();
    }

    public boolean isReadOnlyMode() {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }
}
