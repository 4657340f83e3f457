/*
 * Content lookups by id, by id and version, by page or blog-post title, and by attachment name,
 * with results wrapped in Optional rather than returned as null.
 */
package com.norvonex.confluence.handy.macros.manager;

import com.atlassian.confluence.api.model.content.Content;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ConfluenceContent;

import java.util.Calendar;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * This interface describes the lookup of content through the Confluence Java API.
 */
public interface ConfluenceContentManager {

    Optional<Content> getContent(@Nullable Long contentId);

    Optional<Content> getContent(@Nullable Long contentId, int version);

    Optional<Content> getPageContent(String spaceKey, String title);

    Optional<Content> getBlogpostContent(String spaceKey, String title, Calendar postingDay);

    Optional<Content> getAttachmentContent(Content content, String filename);

    Optional<ConfluenceContent> getConfluenceContent(Long contentId);

    /**
     * Also takes a nullable id, answering with a plain boolean instead of an Optional.
     */
    boolean isContentPresent(@Nullable Long contentId);
}
