/*
 * Author details attached to a reply. Only username and profile picture path carry XmlElement
 * annotations; key and login are held alongside and read through getters.
 */
package com.norvonex.confluence.talk.entity.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userInfo")
public class ReplyUserInfoEntity {

    @XmlElement(name = "username")
    private String username;

    @XmlElement(name = "profilePicturePath")
    private String profilePicturePath;

    private String key;

    private String login;

    /**
     * Argument order is username, picture path, key, login; ReplyEntity passes the user key as
     * both username and key.
     */
    public ReplyUserInfoEntity(String username, String profilePicturePath, String key, String login) {
        this.username = username;
        this.profilePicturePath = profilePicturePath;
        this.key = key;
        this.login = login;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicturePath() {
        return profilePicturePath;
    }

    public String getKey() {
        return key;
    }

    public String getLogin() {
        return login;
    }
}
