// Stand-in for the Confluence Java API: one validation error.
package com.atlassian.confluence.api.model.validation;

import com.atlassian.confluence.api.model.message.Message;

public interface ValidationError {
    Message getMessage();
}
