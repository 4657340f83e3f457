package com.norvonex.confluence.handy.macros.storage;

import com.atlassian.renderer.RenderContext;

/**
 * Renders wiki markup, such as reminder descriptions, to XHTML.
 */
public interface HandyWikiStyleRenderer {

    /**
     * A render context that belongs to no page.
     */
    static RenderContext getDefaultRenderContext() {
        // A new context on each call, so a caller changing it does not affect other renders.
        return new RenderContext();
    }

    String convertWikiToXHtml(String wiki);
}
