package com.norvonex.confluence.quiz.entity;

import javax.xml.bind.annotation.XmlElement;

/**
 * A user as the REST answers and the settings view show it: key, name, full name and picture.
 */
public class UserRestEntity {

    /**
     * The element names are the keys of the REST answer; renaming one changes the answer format.
     */
    @XmlElement(name = "key")
    private String key;
    @XmlElement(name = "userName")
    private String userName;
    @XmlElement(name = "fullName")
    private String fullName;
    @XmlElement(name = "userImg")
    private String userImg;

    /**
     * There are no setters, so the values are fixed at construction.
     */
    public UserRestEntity(String key, String userName, String fullName, String userImg) {
        this.key = key;
        this.userName = userName;
        this.fullName = fullName;
        this.userImg = userImg;
    }

    public String getKey() {
        return key;
    }

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUserImg() {
        return userImg;
    }
}
