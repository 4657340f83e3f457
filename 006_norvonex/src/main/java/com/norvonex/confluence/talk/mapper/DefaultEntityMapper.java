package com.norvonex.confluence.talk.mapper;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.springframework.stereotype.Component;

/**
 * Writes entities as JSON, reading their JAXB annotations as the REST layer does.
 */
@Component
public class DefaultEntityMapper implements EntityMapper {
    private final ObjectMapper objectMapper = new ObjectMapper();

    public DefaultEntityMapper() {
        // Jackson's own annotations are read first; JAXB's are used where Jackson's give nothing.
        objectMapper.setAnnotationIntrospector(new AnnotationIntrospector.Pair(
                new JacksonAnnotationIntrospector(), new JaxbAnnotationIntrospector()));
        // The annotated fields are written, not the getters: Comment's getters load lazily or throw,
        // and a REST entity's own fields (CommentEntity's type, replies) would be hidden by them.
        objectMapper.setVisibility(JsonMethod.GETTER, JsonAutoDetect.Visibility.NONE);
        // is-getters are switched off separately; GETTER alone leaves them detected.
        objectMapper.setVisibility(JsonMethod.IS_GETTER, JsonAutoDetect.Visibility.NONE);
    }

    @Override
    public String mapEntity(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (IOException e) {
            // The checked IOException is wrapped so callers need not handle it.
            throw new IllegalStateException("Unable to map " + object, e);
        }
    }

    /**
     * The metadata of a workbox notification: the page title and the user who replied.
     */
    @Override
    public String createWorkboxMetadata(String pageTitle, String username) {
        ObjectNode metadata = objectMapper.createObjectNode();
        // Keys keep insertion order, e.g. {"user":"Bob Baker","page":"Boxed"}, as the workbox
        // notification carries it.
        metadata.put("user", username);
        metadata.put("page", pageTitle);
        return metadata.toString();
    }
}
