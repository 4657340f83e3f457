/*
 * Resolves spaces through the Confluence API services, either directly by key or through the
 * content a page id names, returning an empty Optional when the service finds nothing.
 */
package com.norvonex.confluence.handy.macros.manager.impl;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.norvonex.confluence.handy.macros.manager.ConfluenceSpaceManager;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Space manager implementation backed by the Confluence Java API services, which only find what
 * the current user may view.
 */
@Component
@RequiredArgsConstructor
public class DefaultConfluenceSpaceManager implements ConfluenceSpaceManager {

    private final SpaceService spaceService;
    private final ContentService contentService;

    @Override
    public Optional<Space> getSpaceByKey(String spaceKey) {
        // Passes a single key to withKeys, so fetch yields at most that one space.
        return spaceService.find().withKeys(spaceKey).fetch();
    }

    @Override
    public Optional<Space> getSpaceByPageId(long pageId) {
        // The "space" expansion makes the content service load the page's space along with it;
        // without it the content would not carry a full space for Content::getSpace. A page that
        // is not found gives an empty Optional through map.
        return contentService.find(new Expansion("space")).withId(ContentId.of(pageId)).fetch().map(Content::getSpace);
    }
}
