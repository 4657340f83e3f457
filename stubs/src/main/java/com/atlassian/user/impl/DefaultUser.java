// Stand-in for the Atlassian user API: a plain user object.
package com.atlassian.user.impl;

import com.atlassian.user.User;

public class DefaultUser implements User {
    private final String name;
    private final String fullName;
    private final String email;

    public DefaultUser(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
