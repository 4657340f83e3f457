/*
 * Renders wiki markup to XHTML through Confluence's WikiStyleRenderer, always with the shared
 * default render context defined on the HandyWikiStyleRenderer interface.
 */
package com.norvonex.confluence.handy.macros.storage.impl;

import com.atlassian.renderer.WikiStyleRenderer;
import com.norvonex.confluence.handy.macros.storage.HandyWikiStyleRenderer;

import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

import static lombok.AccessLevel.PRIVATE;
import static lombok.AccessLevel.PUBLIC;

@Component
@RequiredArgsConstructor(access = PUBLIC)
@FieldDefaults(level = PRIVATE, makeFinal = true)
public class DefaultHandyWikiStyleRenderer implements HandyWikiStyleRenderer {

    /**
     * Lombok makes this field private and final and a required argument of the public constructor,
     * so the renderer is injected there.
     */
    WikiStyleRenderer wikiStyleRenderer;

    @Override
    public String convertWikiToXHtml(String wiki) {
        // A fresh default render context is requested for each call rather than held in a field.
        return wikiStyleRenderer.convertWikiToXHtml(HandyWikiStyleRenderer.getDefaultRenderContext(), wiki);
    }
}
