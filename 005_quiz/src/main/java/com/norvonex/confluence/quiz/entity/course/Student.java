/*
 * Copies a Confluence user's name and full name into XML-bound fields at construction, so the
 * object keeps those two strings rather than the user object.
 */
package com.norvonex.confluence.quiz.entity.course;

import com.atlassian.confluence.user.ConfluenceUser;

import javax.xml.bind.annotation.XmlElement;

public class Student {
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "fullName")
    private String fullName;

    public Student(ConfluenceUser confluenceUser) {
        this.name = confluenceUser.getName();
        this.fullName = confluenceUser.getFullName();
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }
}
