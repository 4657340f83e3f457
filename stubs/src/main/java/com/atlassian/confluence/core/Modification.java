// Stand-in for Confluence: a change made to content when it is saved as a new version.
package com.atlassian.confluence.core;

public interface Modification<T> {
    void modify(T content);
}
