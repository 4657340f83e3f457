// Stand-in for the Atlassian user API: anything with a name in the user directory.
package com.atlassian.user;

public interface Entity {
    String getName();
}
