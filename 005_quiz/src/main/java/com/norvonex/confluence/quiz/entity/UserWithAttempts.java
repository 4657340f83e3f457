/*
 * User entity that adds remaining and used attempt counts to the UserRestEntity fields.
 */
package com.norvonex.confluence.quiz.entity;

import javax.xml.bind.annotation.XmlElement;

public class UserWithAttempts extends UserRestEntity {

    @XmlElement(name = "remainingAttempts")
    private Integer remainingAttempts;
    @XmlElement(name = "usedAttempts")
    private Integer usedAttempts;

    public UserWithAttempts(String key, String userName, String fullName, String userImg, Integer remainingAttempts, Integer totalAttempts) {
        super(key, userName, fullName, userImg);
        this.remainingAttempts = remainingAttempts;
        // Used attempts are total minus remaining, so 5 total and 2 remaining give 3. If either
        // count is null, used attempts are null.
        this.usedAttempts = totalAttempts != null && remainingAttempts != null ? totalAttempts - remainingAttempts : null;
    }
}
