// Stand-in for the Atlassian Bandana API: the host's key-value settings store.
package com.atlassian.bandana;

public interface BandanaManager {
    void setValue(BandanaContext context, String key, Object value);

    Object getValue(BandanaContext context, String key);

    void removeValue(BandanaContext context, String key);

    Iterable<String> getKeys(BandanaContext context);
}
