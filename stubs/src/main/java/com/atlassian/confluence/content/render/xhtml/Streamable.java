// Stand-in for Confluence: markup that can be written out.
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.Writer;

public interface Streamable {
    void writeTo(Writer writer) throws IOException;
}
