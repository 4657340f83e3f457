// Stand-in for Confluence: reads and writes the macros of storage format and renders it.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.util.List;

import javax.xml.stream.XMLStreamException;

public interface XhtmlContent {
    String convertLinkToView(Link link, ConversionContext context) throws XhtmlException;

    void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException;

    String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer)
            throws XhtmlException;

    /** Writes back every macro the updater changed, inner macros first. */
    String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater) throws XhtmlException;

    String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) throws XhtmlException;

    String convertMacroDefinitionToView(MacroDefinition macroDefinition, ConversionContext context) throws XhtmlException;

    String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException;

    String convertWikiToStorage(String wiki, ConversionContext context, List<RuntimeException> migrationErrors);

    String convertWikiToView(String wiki, ConversionContext context, List<RuntimeException> migrationErrors)
            throws XMLStreamException, XhtmlException;

    /** Shows each visitor the events of the storage markup in order, until it asks for no more. */
    void handleXhtmlElements(String storage, ConversionContext context, List<? extends XhtmlVisitor> visitors) throws XhtmlException;
}
