package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.Streamable;

/**
 * One suggestion marker: the talk id it refers to and its content, already transformed.
 */
public class SuggestionMarker {
    private final String ref;
    private final Streamable bodyStream;

    /**
     * The body is held as a Streamable and is not read here; its content is produced only when it
     * is streamed.
     */
    public SuggestionMarker(String ref, Streamable bodyStream) {
        this.ref = ref;
        this.bodyStream = bodyStream;
    }

    public String getRef() {
        return ref;
    }

    public Streamable getBodyStream() {
        return bodyStream;
    }
}
