/*
 * Result payload of an enrollment request. It carries the number of users enrolled and the list of
 * users who were not. The element type is bounded by UserRestEntity, and the list is stored
 * exactly as given.
 */
package com.norvonex.confluence.quiz.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class EnrollResult<T extends UserRestEntity> {

    @XmlElement(name = "enrolledCount")
    private int enrolledCount;

    @XmlElement(name = "unenrolledUsers")
    private List<T> unenrolledUsers;

    public EnrollResult(int enrolledCount, List<T> unenrolledUsers) {
        this.enrolledCount = enrolledCount;
        this.unenrolledUsers = unenrolledUsers;
    }

    public int getEnrolledCount() {
        return enrolledCount;
    }

    public List<T> getUnenrolledUsers() {
        return unenrolledUsers;
    }

}
