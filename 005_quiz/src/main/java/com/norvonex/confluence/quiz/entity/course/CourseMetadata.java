/*
 * Holds a course's display data: the title comes from the Confluence page, and the image, course
 * id and description come from the course settings.
 */
package com.norvonex.confluence.quiz.entity.course;

import com.atlassian.confluence.pages.AbstractPage;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;

public class CourseMetadata {

    private String title;
    private String imageUrl;
    private long courseId;
    private String desc;

    /**
     * Every value is read once here, so a later change to the page or the settings does not show
     * up in this object.
     */
    public CourseMetadata(AbstractPage page, CourseSettings courseSettings) {
        title = page.getTitle();
        imageUrl = courseSettings.getImage();
        courseId = courseSettings.getCourseId();
        desc = courseSettings.getDesc();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public long getCourseId() {
        return courseId;
    }
}
