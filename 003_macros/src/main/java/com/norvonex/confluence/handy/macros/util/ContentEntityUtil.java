/*
 * Looks up who created a content object, accepting a null object.
 */
package com.norvonex.confluence.handy.macros.util;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Optional;

import javax.annotation.Nullable;

public class ContentEntityUtil {
    private ContentEntityUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Returns null both when the content object is null and when it has no creator, so callers
     * must null-check the result.
     */
    @Nullable
    public static ConfluenceUser getContentCreator(@Nullable final ContentEntityObject contentEntityObject) {
        final ConfluenceUser creator = Optional.ofNullable(contentEntityObject)
                .map(ConfluenceEntityObject::getCreator)
                .orElse(null);
        return creator;
    }

}
