// Stand-in for the Confluence Java API: content restrictions.
package com.atlassian.confluence.api.service.permissions;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.validation.ValidationResult;

public interface ContentRestrictionService {
    Validator validator();

    interface Validator {
        ValidationResult validateGetRestrictions(ContentId id);
    }
}
