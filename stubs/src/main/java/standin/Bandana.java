// Stand-in for Confluence's Bandana settings store, in memory.
package standin;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Bandana implements BandanaManager {
    private final Map<BandanaContext, Map<String, Object>> values = new ConcurrentHashMap<>();

    public void setValue(BandanaContext context, String key, Object value) {
        Map<String, Object> scope = values.computeIfAbsent(context, c -> new ConcurrentHashMap<>());
        if (value == null) {
            scope.remove(key);
        } else {
            scope.put(key, value);
        }
    }

    public Object getValue(BandanaContext context, String key) {
        // Only this context is searched; Confluence's Bandana falls back to the parent context,
        // such as global.
        return values.getOrDefault(context, Map.of()).get(key);
    }

    public void removeValue(BandanaContext context, String key) {
        setValue(context, key, null);
    }

    public Iterable<String> getKeys(BandanaContext context) {
        return new java.util.ArrayList<>(values.getOrDefault(context, Map.of()).keySet());
    }
}
