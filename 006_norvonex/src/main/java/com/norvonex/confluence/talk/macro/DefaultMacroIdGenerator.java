/*
 * Produces new macro ids by asking Confluence's DefaultMacroIdSupplier for an id and returning its
 * string form. The one supplier instance is reused across calls.
 */
package com.norvonex.confluence.talk.macro;

import com.atlassian.confluence.content.render.xhtml.editor.macro.DefaultMacroIdSupplier;
import com.atlassian.confluence.content.render.xhtml.editor.macro.MacroIdSupplier;

import org.springframework.stereotype.Component;

@Component
public class DefaultMacroIdGenerator implements MacroIdGenerator {

    private MacroIdSupplier macroIdSupplier = new DefaultMacroIdSupplier();

    @Override
    public String generateId() {
        return macroIdSupplier.get().getId();
    }
}
