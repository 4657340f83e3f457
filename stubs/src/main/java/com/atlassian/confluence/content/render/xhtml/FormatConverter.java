// Stand-in for Confluence: converts editor format to storage format.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

public interface FormatConverter {
    String convertToStorageFormat(String wysiwygContent, RenderContext renderContext) throws XhtmlException;

    /** Storage format to view HTML, as a page shows it. */
    String convertToViewFormat(String storageFormat, RenderContext renderContext);
}
