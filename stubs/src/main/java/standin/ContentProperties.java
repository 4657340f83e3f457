// Stand-in for Confluence's content properties: text values by content and key, in memory.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds text properties in memory only, unlike Confluence, which stores them in its database.
 */
public class ContentProperties implements ContentPropertyManager {
    private final Map<String, String> texts = new ConcurrentHashMap<>();

    public String getTextProperty(ContentEntityObject entity, String key) {
        return entity == null ? null : texts.get(entity.getId() + "|" + key);
    }

    public void setTextProperty(ContentEntityObject entity, String key, String value) {
        if (value == null) {
            texts.remove(entity.getId() + "|" + key);
        } else {
            texts.put(entity.getId() + "|" + key, value);
        }
    }
}
