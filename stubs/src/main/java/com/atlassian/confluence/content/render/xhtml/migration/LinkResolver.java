// Stand-in for Confluence: turns the text of a wiki link into a link.
package com.atlassian.confluence.content.render.xhtml.migration;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.Link;

public interface LinkResolver {
    Link resolve(String linkText, PageContext pageContext);
}
