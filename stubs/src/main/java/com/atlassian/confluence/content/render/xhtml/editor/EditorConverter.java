// Stand-in for Confluence: editor format to storage format.
package com.atlassian.confluence.content.render.xhtml.editor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface EditorConverter {
    String convert(String editorFormat, ConversionContext context) throws XhtmlException;
}
