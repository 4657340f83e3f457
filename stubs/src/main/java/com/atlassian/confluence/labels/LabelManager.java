// Stand-in for Confluence: the host's labels.
package com.atlassian.confluence.labels;

public interface LabelManager {
    /** The global label of that name. */
    Label getLabel(String name);

    int removeLabel(Labelable labelable, Label label);
}
