// Stand-in for Confluence: the host's label helpers.
package com.atlassian.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Namespace;

public final class LabelUtil {
    private LabelUtil() {
    }

    /** Adds the label ("name" or "global:name") to the object; answers whether it was new on it. */
    public static boolean addLabel(String labelReference, LabelManager labelManager, Labelable object) {
        String name = labelReference.trim().toLowerCase(java.util.Locale.ROOT);
        if (name.startsWith("global:")) {
            name = name.substring("global:".length());
        }
        // Every label is global here; Confluence also reads other prefixes, such as my:.
        Label label = new Label(name, Namespace.GLOBAL);
        if (object.getLabels().contains(label)) {
            return false;
        }
        standin.Host.get().contents().addLabel((ContentEntityObject) object, label);
        return true;
    }
}
