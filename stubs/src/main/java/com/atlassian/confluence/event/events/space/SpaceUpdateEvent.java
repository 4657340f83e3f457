// Stand-in for Confluence: a space's details were changed.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceUpdateEvent {
    private final Object source;
    private final Space space;
    private final Space originalSpace;

    public SpaceUpdateEvent(Object source, Space space, Space originalSpace) {
        this.source = source;
        this.space = space;
        this.originalSpace = originalSpace;
    }

    public Object getSource() {
        return source;
    }

    public Space getSpace() {
        return space;
    }

    /** The space as it was before, or null when not known. */
    public Space getOriginalSpace() {
        return originalSpace;
    }
}
