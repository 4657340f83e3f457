// Stand-in for Confluence: three-way merge of storage format content.
package com.atlassian.confluence.util.diffs;

public interface Merger {
    MergeResult mergeContent(String base, String left, String right);
}
