// Stand-in for Confluence: the host's spaces.
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
    Space getSpace(String spaceKey);

    List<Space> getAllSpaces();

    /** The spaces the user made. */
    List<Space> getAuthoredSpacesByUser(String username);

    Space getPersonalSpace(com.atlassian.confluence.user.ConfluenceUser user);

    /** The space of the page or blog post with that id, or null. */
    Space getSpaceFromPageId(long pageId);
}
