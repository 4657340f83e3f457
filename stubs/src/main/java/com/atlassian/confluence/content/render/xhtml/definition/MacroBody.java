// Stand-in for Confluence: the body of a macro.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

public interface MacroBody {
    /** The body as it stands in storage format (for a plain-text body, the text itself). */
    Streamable getStorageBodyStream();
}
