// Stand-in for the Create Content plugin: the values a blueprint's content template is filled with.
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import java.util.HashMap;
import java.util.Map;

public class BlueprintContext {
    private final Map<String, Object> map;

    public BlueprintContext() {
        this(new HashMap<>());
    }

    public BlueprintContext(Map<String, Object> map) {
        this.map = map;
    }

    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
