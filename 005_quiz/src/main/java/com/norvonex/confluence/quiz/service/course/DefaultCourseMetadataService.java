/*
 * Builds CourseMetadata by pairing a course's stored settings with the Confluence page whose id
 * equals the course id. The id overload first fetches settings through getOrCreate, and the
 * settings overload skips that lookup. Both end in getMetadata, which returns null when the page
 * is missing or marked deleted.
 */
package com.norvonex.confluence.quiz.service.course;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.service.course.CourseSettingsService;
import com.norvonex.confluence.quiz.entity.course.CourseMetadata;

public class DefaultCourseMetadataService implements CourseMetadataService {

    private PageManager pageManager;
    private CourseSettingsService settingsService;

    public DefaultCourseMetadataService(PageManager pageManager,
                                        CourseSettingsService settingsService) {
        this.pageManager = pageManager;
        this.settingsService = settingsService;
    }

    @Override
    public CourseMetadata getCourseMetadata(Long courseId) {
        // Settings are fetched before the page is checked, so this lookup runs even when the page
        // turns out to be gone.
        CourseSettings courseSettings = settingsService.getOrCreate(courseId);
        return getMetadata(courseSettings);
    }

    @Override
    public CourseMetadata getCourseMetadata(CourseSettings courseSettings) {
        return getMetadata(courseSettings);
    }

    private CourseMetadata getMetadata(CourseSettings courseSettings) {
        AbstractPage page = pageManager.getAbstractPage(courseSettings.getCourseId());
        // Null, not an exception, signals a course whose page no longer exists or is deleted, so
        // callers must check for it.
        return page != null && !page.isDeleted() ? new CourseMetadata(page, courseSettings) : null;
    }

}
