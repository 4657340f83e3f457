// Stand-in for Confluence: gives the three-way merger of content.
package com.atlassian.confluence.util.diffs;

public interface MergerManager {
    Merger getMerger();
}
