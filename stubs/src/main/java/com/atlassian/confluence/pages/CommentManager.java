// Stand-in for Confluence: the host's comments.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;

public interface CommentManager {
    void saveNewVersion(Comment current, Modification<Comment> modification, SaveContext saveContext);
}
