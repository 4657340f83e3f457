package com.norvonex.confluence.handy.macros.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Component;

/**
 * Writes and reads the plugin's JSON: cache entries, content properties and the legacy status
 * configuration. A failure is thrown as an unchecked exception.
 */
@Component
public class JsonSerializer {
    /**
     * One shared mapper for all calls; ObjectMapper is safe to share once configured.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public String serialize(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write JSON of " + value, e);
        }
    }

    public <T> T deserialize(String json, Class<T> type) {
        try {
            // Unknown properties make readValue fail by default. Like malformed JSON, that ends in
            // IllegalArgumentException.
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot read " + type.getSimpleName() + " from JSON " + json, e);
        }
    }
}
