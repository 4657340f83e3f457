// Stand-in for Confluence: an action whose form can be in edit or view mode.
package com.atlassian.confluence.core;

public interface FormAware {
    boolean isEditMode();
}
