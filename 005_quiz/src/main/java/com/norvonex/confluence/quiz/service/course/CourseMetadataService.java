/*
 * Contract for building a course's metadata, either from its id or from settings the caller
 * already has.
 */
package com.norvonex.confluence.quiz.service.course;

import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.entity.course.CourseMetadata;

public interface CourseMetadataService {

    CourseMetadata getCourseMetadata(Long courseId);

    CourseMetadata getCourseMetadata(CourseSettings courseSettings);

}
