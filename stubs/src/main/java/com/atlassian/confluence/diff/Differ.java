// Stand-in for Confluence: shows the difference of two versions of content.
package com.atlassian.confluence.diff;

import com.atlassian.confluence.core.ContentEntityObject;

public interface Differ {
    String diff(ContentEntityObject left, ContentEntityObject right);
}
