// Stand-in for Confluence: new macro ids, random UUIDs.
package com.atlassian.confluence.content.render.xhtml.editor.macro;

import java.util.UUID;

public class DefaultMacroIdSupplier implements MacroIdSupplier {
    public MacroId get() {
        return new MacroId(UUID.randomUUID().toString());
    }
}
