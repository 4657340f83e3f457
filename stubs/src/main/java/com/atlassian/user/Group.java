// Stand-in for the Atlassian user API: a group of users.
package com.atlassian.user;

public interface Group extends Entity {
}
