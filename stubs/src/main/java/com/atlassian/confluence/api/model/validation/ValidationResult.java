// Stand-in for the Confluence Java API: the result of a validation.
package com.atlassian.confluence.api.model.validation;

public interface ValidationResult {
    boolean isValid();

    Iterable<ValidationError> getErrors();
}
