/*
 * Base for the learning-area actions. It holds the injected services and exposes the shared values
 * their views read: read-only mode, used course categories, license state, and blueprint ids for
 * creating courses and quizzes. Subclasses supply a tab name and their own data getters. Blueprint
 * ids are resolved against the space chosen by getPersonalSpace. All collaborators arrive through
 * setters and must be set before any getter that uses them runs.
 */
package com.norvonex.confluence.quiz.action.learning;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;
import com.norvonex.confluence.quiz.ao.service.course.CourseCategoryService;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.course.CourseMetadata;
import com.norvonex.confluence.quiz.manager.BlueprintManager;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.ConfluencePermissionHelper;
import com.norvonex.confluence.quiz.manager.CourseReportHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuizPageManager;
import com.norvonex.confluence.quiz.manager.UserEntityService;

import java.util.Collection;
import java.util.List;

public abstract class AbstractLearningAction extends ConfluenceActionSupport {

    protected CourseCategoryService courseCategoryService;
    protected AccessModeCompatService accessModeCompatService;
    protected CourseReportHelper courseReportHelper;
    protected CQPermissionHelper cqPermissionHelper;
    protected ConfluencePermissionHelper confluencePermissionHelper;
    private BlueprintManager blueprintManager;
    private SpaceManager spaceManager;
    private LicenseManager licenseManager;
    private QuizPageManager quizPageManager;
    private UserEntityService userEntityService;

    /**
     * Does no work before rendering; the view pulls its data through the getters.
     */
    public String doDefault() throws Exception {
        return SUCCESS;
    }

    public boolean isReadOnlyMode() {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    public List<CourseCategory> getUsedCategories() {
        return courseCategoryService.getUsedCategories();
    }

    public boolean shouldShowUncategorized() {
        return courseCategoryService.isUncategorizedUsed();
    }

    /**
     * Both blueprint ids are looked up for the space chosen by getPersonalSpace, whose key is null
     * when the user is anonymous or no space qualifies.
     */
    public String getCourseBlueprintId() {
        return blueprintManager.getBlueprintId("com.norvonex.confluence.quiz:course-blueprint", getPersonalSpaceKey());
    }

    public String getQuizBlueprintId() {
        return blueprintManager.getBlueprintId("com.norvonex.confluence.quiz:quiz-blueprint", getPersonalSpaceKey());
    }

    public String getPersonalSpaceKey() {
        Space space = getPersonalSpace();
        return space == null ? null : space.getKey();
    }

    /**
     * Returns null for an anonymous user. The personal space is returned without a permission
     * check. The two fallbacks keep only a space where the user can create a page: first among the
     * spaces the user authored, then among all spaces. If none qualifies, the result is null.
     */
    public Space getPersonalSpace() {
        ConfluenceUser user = getAuthenticatedUser();
        if (user == null) {
            return null;
        }

        Space space = spaceManager.getPersonalSpace(user);
        if (space != null) {
            return space;
        }

        // The scan over getAllSpaces is reached only when there is no personal space and no usable
        // authored space.
        space = getPermittedSpace(spaceManager.getAuthoredSpacesByUser(user.getName()));
        if (space != null) {
            return space;
        }

        return getPermittedSpace(spaceManager.getAllSpaces());
    }

    public boolean isLicensed() {
        return licenseManager.isActive();
    }

    public abstract String getTabName();

    /**
     * Builds an img tag whose src is the web-app context path joined with the course image URL. It
     * then passes the tag to extractAttachments with mail params for the course and the current
     * user. For an anonymous user the key is empty, the user id is -1, and no user-id lookup is
     * made.
     */
    public String getImageTagWithHtml(CourseMetadata courseMetadata) throws Exception {
        ConfluenceUser user = getAuthenticatedUser();
        String userKey = user == null ? "" : getAuthenticatedUser().getKey().getStringValue();
        MailParams params = new MailParams(
                courseMetadata.getCourseId(),
                user == null ? -1 : userEntityService.getUserId(userKey),
                -1,
                userKey,
                -1
        );
        String imgTag = "<img class=\"course-image\" src=\"" + getBootstrapManager().getWebAppContextPath() + courseMetadata.getImageUrl() + "\">";
        return quizPageManager.extractAttachments(imgTag, params, params.getQid());
    }

    public boolean isDcLicense() {
        return licenseManager.isDataCenter();
    }

    /**
     * Returns the first space, in iteration order, where the current user may create a page.
     * Returns null for an empty collection or when no space matches.
     */
    private Space getPermittedSpace(Collection<Space> spaces) {
        for (Space space : spaces) {
            if (confluencePermissionHelper.canCreatePage(space)) {
                return space;
            }
        }
        return null;
    }

    public void setQuizPageManager(QuizPageManager quizPageManager) {
        this.quizPageManager = quizPageManager;
    }

    public void setUserEntityService(UserEntityService userEntityService) {
        this.userEntityService = userEntityService;
    }

    public void setCourseReportHelper(CourseReportHelper courseReportHelper) {
        this.courseReportHelper = courseReportHelper;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setCourseCategoryService(CourseCategoryService courseCategoryService) {
        this.courseCategoryService = courseCategoryService;
    }

    public void setCQPermissionHelper(CQPermissionHelper cqPermissionHelper) {
        this.cqPermissionHelper = cqPermissionHelper;
    }

    public CQPermissionHelper getCQPermissionHelper() {
        return cqPermissionHelper;
    }

    public void setConfluencePermissionHelper(ConfluencePermissionHelper confluencePermissionHelper) {
        this.confluencePermissionHelper = confluencePermissionHelper;
    }

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }

    public void setBlueprintManager(BlueprintManager blueprintManager) {
        this.blueprintManager = blueprintManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }
}
