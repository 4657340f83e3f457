/*
 * ConfluenceUser known only by an e-mail address. The address serves both as the mail value and as
 * the UserKey string, so two participants with the same address have equal keys. getFullName and
 * getName return null, so callers that show names must handle null.
 */
package com.norvonex.confluence.quiz.entity;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

public class Participant implements ConfluenceUser {
    private UserKey key;
    private String mail;

    public Participant(String mail) {
        this.key = new UserKey(mail);
        this.mail = mail;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public String getEmail() {
        return mail;
    }

    @Override
    public String getName() {
        return null;
    }
}
