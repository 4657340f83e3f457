// Stand-in for the Atlassian user API: a user of the host.
package com.atlassian.user;

import java.security.Principal;

public interface User extends Entity, Principal {
    String getName();

    String getFullName();

    String getEmail();
}
