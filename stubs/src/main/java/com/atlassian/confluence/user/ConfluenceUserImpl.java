// Stand-in for Confluence: the host's user object.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.io.Serializable;

public class ConfluenceUserImpl implements ConfluenceUser, Serializable {
    private final String name;
    private final String fullName;
    private final String email;
    private final UserKey key;

    public ConfluenceUserImpl(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
        // Here the key is built from the username, unlike Confluence, which generates user keys
        // independently of the name.
        this.key = new UserKey("key-" + name);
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

    public UserKey getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUser && ((ConfluenceUser) o).getKey().equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
