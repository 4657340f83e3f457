// Stand-in for Confluence: the elements of macros in storage format.
package com.atlassian.confluence.content.render.xhtml.storage.macro;

import javax.xml.namespace.QName;

public final class StorageMacroConstants {
    private static final String AC = "http://atlassian.com/content";

    public static final QName MACRO_ELEMENT = new QName(AC, "macro", "ac");
    public static final QName MACRO_V2_ELEMENT = new QName(AC, "structured-macro", "ac");
    public static final QName MACRO_PARAMETER_ELEMENT = new QName(AC, "parameter", "ac");
    public static final QName RICH_TEXT_BODY_PARAMETER_ELEMENT = new QName(AC, "rich-text-body", "ac");
    public static final QName PLAIN_TEXT_BODY_PARAMETER_ELEMENT = new QName(AC, "plain-text-body", "ac");
    public static final QName NAME_ATTRIBUTE = new QName(AC, "name", "ac");
    public static final QName MACRO_SCHEMA_VERSION_ATTRIBUTE = new QName(AC, "schema-version", "ac");
    public static final QName MACRO_ID_ATTRIBUTE = new QName(AC, "macro-id", "ac");

    private StorageMacroConstants() {
    }
}
