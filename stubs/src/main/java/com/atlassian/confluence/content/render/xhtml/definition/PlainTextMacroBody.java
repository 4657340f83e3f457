// Stand-in for Confluence: a macro body of plain text.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;

public class PlainTextMacroBody implements MacroBody {
    private final String body;

    public PlainTextMacroBody(String body) {
        this.body = body;
    }

    public Streamable getStorageBodyStream() {
        return Streamables.from(body);
    }
}
