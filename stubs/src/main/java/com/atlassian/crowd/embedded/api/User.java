// Stand-in for the Crowd API: a user of the user directory.
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();
}
