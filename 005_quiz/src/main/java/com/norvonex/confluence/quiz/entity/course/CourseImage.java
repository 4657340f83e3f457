/*
 * Carries a course image's name, course id and data-URI string as XML-bound fields; it has only
 * getters, so the values arrive through binding.
 */
package com.norvonex.confluence.quiz.entity.course;

import javax.xml.bind.annotation.XmlElement;

public class CourseImage {
    @XmlElement
    private String name;
    @XmlElement
    private Long courseId;
    @XmlElement
    private String imageDataURI;

    public String getName() {
        return name;
    }

    public Long getCourseId() {
        return courseId;
    }

    public String getImageDataURI() {
        return imageDataURI;
    }
}
