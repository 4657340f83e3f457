// Stand-in for the Confluence Java API: a message for a user.
package com.atlassian.confluence.api.model.message;

public interface Message {
    String getTranslation();
}
