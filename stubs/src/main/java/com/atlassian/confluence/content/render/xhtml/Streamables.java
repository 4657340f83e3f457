// Stand-in for Confluence: helpers for Streamable markup.
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

public class Streamables {
    public static Streamable from(String markup) {
        return writer -> writer.write(markup);
    }

    public static String writeToString(Streamable streamable) {
        StringWriter writer = new StringWriter();
        try {
            streamable.writeTo(writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }
}
