/*
 * Lists courses on a user profile page. doDefault only returns SUCCESS, and the view then pulls
 * the course list, the license state and each course image through the getters. Courses come from
 * the profile action's getUser(), while image params are built for the authenticated user.
 */
package com.norvonex.confluence.quiz.action.course;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.course.CourseMetadata;
import com.norvonex.confluence.quiz.entity.course.UserCourse;
import com.norvonex.confluence.quiz.manager.CourseReportHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;
import com.norvonex.confluence.quiz.manager.QuizPageManager;
import com.norvonex.confluence.quiz.manager.UserEntityService;

import java.util.List;

public class CoursesAction extends AbstractUserProfileAction {

    private LicenseManager licenseManager;
    private QuizPageManager quizPageManager;
    private UserEntityService userEntityService;
    private CourseReportHelper courseReportHelper;

    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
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

    public String doDefault() throws Exception {
        return SUCCESS;
    }

    public List<UserCourse> getCourses() throws Exception {
        // The user comes from the profile action base's getUser().
        return this.courseReportHelper.getUserCourses(getUser());
    }

    public boolean isLicensed() {
        // Whether the license manager reports an active license, read by the view.
        return this.licenseManager.isActive();
    }

    public String getImageTagWithHtml(final CourseMetadata courseMetadata) throws Exception {
        String userKey = getAuthenticatedUser().getKey().getStringValue();
        // Builds link params from the course id and the authenticated user's plugin id and key,
        // with -1 in the two remaining positions. Attachment extraction can then treat the image
        // as part of a course link.
        MailParams params = new MailParams(courseMetadata.getCourseId(), userEntityService.getUserId(userKey), -1, userKey, -1);
        // The stored image URL is prefixed with the servlet context path, so it resolves under the
        // application root.
        String imgTag = "<img class=\"course-image\" src=\"" + this.getCurrentRequest().getContextPath() + courseMetadata.getImageUrl() + "\">";
        return quizPageManager.extractAttachments(imgTag, params, params.getQid());
    }
}
