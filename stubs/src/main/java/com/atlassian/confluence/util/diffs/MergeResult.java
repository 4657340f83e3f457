// Stand-in for Confluence: the outcome of a three-way merge.
package com.atlassian.confluence.util.diffs;

public interface MergeResult {
    boolean hasConflicts();

    String getMergedContent();
}
