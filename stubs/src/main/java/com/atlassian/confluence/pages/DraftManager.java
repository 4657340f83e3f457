// Stand-in for Confluence: the host's drafts.
package com.atlassian.confluence.pages;

public interface DraftManager {
    Draft getDraft(long id);
}
