// Stand-in for the Atlassian Bandana API: a scope of stored settings.
package com.atlassian.bandana;

public interface BandanaContext {
    BandanaContext getParentContext();

    boolean hasParentContext();
}
