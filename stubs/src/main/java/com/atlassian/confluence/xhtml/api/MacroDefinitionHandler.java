// Stand-in for Confluence: called with each macro of storage markup.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {
    void handle(MacroDefinition macroDefinition);
}
