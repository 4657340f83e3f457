// Stand-in for Confluence's index: an object the index holds.
package com.atlassian.bonnie;

public interface Searchable {
    long getId();
}
