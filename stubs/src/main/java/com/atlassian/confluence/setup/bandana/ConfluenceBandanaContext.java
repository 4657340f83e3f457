// Stand-in for Confluence: the global or a space's Bandana scope.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.spaces.Space;

import java.io.Serializable;
import java.util.Objects;

public class ConfluenceBandanaContext implements BandanaContext, Serializable {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();

    private final String spaceKey;

    public ConfluenceBandanaContext() {
        this((String) null);
    }

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public ConfluenceBandanaContext(Space space) {
        this(space == null ? null : space.getKey());
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public boolean isGlobal() {
        return spaceKey == null;
    }

    public BandanaContext getParentContext() {
        return isGlobal() ? null : GLOBAL_CONTEXT;
    }

    public boolean hasParentContext() {
        return !isGlobal();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(((ConfluenceBandanaContext) o).spaceKey, spaceKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(spaceKey);
    }

    @Override
    public String toString() {
        return isGlobal() ? "_GLOBAL" : spaceKey;
    }
}
