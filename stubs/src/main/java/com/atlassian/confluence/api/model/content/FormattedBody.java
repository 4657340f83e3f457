// Stand-in for the Confluence Java API: a body in some representation.
package com.atlassian.confluence.api.model.content;

public interface FormattedBody {
    String getValue();
}
