package com.norvonex.confluence.handy.macros.manager;

import com.atlassian.confluence.api.model.content.Space;

import java.util.Optional;

/**
 * This interface describes the lookup of spaces the current user can see.
 */
public interface ConfluenceSpaceManager {

    Optional<Space> getSpaceByKey(String spaceKey);

    /**
     * Empty when the page is missing or the current user may not see it.
     */
    Optional<Space> getSpaceByPageId(long pageId);
}
