// Stand-in for the Atlassian renderer: wiki markup to HTML.
package com.atlassian.renderer;

public interface WikiStyleRenderer {
    String convertWikiToXHtml(RenderContext context, String wiki);
}
