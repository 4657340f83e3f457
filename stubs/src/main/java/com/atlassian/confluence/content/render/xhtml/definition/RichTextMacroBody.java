// Stand-in for Confluence: a macro body of storage format markup.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

public class RichTextMacroBody implements MacroBody {
    private final Streamable storage;

    private RichTextMacroBody(Streamable storage) {
        this.storage = storage;
    }

    public static RichTextMacroBody withStorage(Streamable storage) {
        return new RichTextMacroBody(storage);
    }

    public Streamable getStorageBodyStream() {
        return storage;
    }
}
