// Stand-in for Confluence: hands out new macro ids.
package com.atlassian.confluence.content.render.xhtml.editor.macro;

public interface MacroIdSupplier {
    MacroId get();
}
