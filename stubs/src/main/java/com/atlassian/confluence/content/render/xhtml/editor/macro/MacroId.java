// Stand-in for Confluence: the id of a macro in storage format (ac:macro-id).
package com.atlassian.confluence.content.render.xhtml.editor.macro;

public final class MacroId {
    private final String id;

    public MacroId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
