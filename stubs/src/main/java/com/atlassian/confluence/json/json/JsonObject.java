// Stand-in for Confluence: a JSON object built property by property.
package com.atlassian.confluence.json.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public JsonObject setProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public String serialize() {
        try {
            return MAPPER.writeValueAsString(properties);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
