/*
 * Looks up Confluence content through the content, space, template, restriction and draft
 * services, returning Optional results that are empty when a lookup finds nothing. Most lookups
 * request the shared DEF_EXPANSIONS, so callers get body storage, history, space, container,
 * version and ancestors in one fetch; attachment lookups request no expansions. Page and blog post
 * lookups first resolve the space by key and come back empty if that space is missing. The
 * presence check tries regular content, then templates, then drafts, and stops at the first hit;
 * getConfluenceContent falls back to a template only when no content has that id.
 */
package com.norvonex.confluence.handy.macros.manager.impl;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.content.template.ContentTemplate;
import com.atlassian.confluence.api.model.content.template.ContentTemplateId;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.content.template.ContentTemplateService;
import com.atlassian.confluence.api.service.exceptions.PermissionException;
import com.atlassian.confluence.api.service.permissions.ContentRestrictionService;
import com.atlassian.confluence.pages.DraftManager;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ConfluenceContent;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentManager;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Content manager implementation backed by the Confluence Java API services.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DefaultConfluenceContentManager implements ConfluenceContentManager {

    /**
     * Substring searched for in the translated validation error messages, to tell a
     * missing-content error apart from any other validation failure; if no error text contains it,
     * isConfluenceContentPresent reports the content as present.
     */
    private static final String NO_CONTENT_MESSAGE = "No content with id";

    private static final Expansion SPACE_EXPANSION = new Expansion("space");

    /**
     * Body is expanded with its storage representation and container with its history and version,
     * so these nested fields come back filled in by a single fetch.
     */
    private static final Expansion[] DEF_EXPANSIONS = {
            new Expansion("body", new Expansions(new Expansion("storage"))),
            new Expansion("history"),
            SPACE_EXPANSION,
            new Expansion("container", new Expansions(new Expansion("history"), new Expansion("version"))),
            new Expansion("version"),
            new Expansion("ancestors")
    };

    private final DraftManager draftManager;
    private final SpaceService spaceService;
    private final ContentService contentService;
    private final ContentTemplateService contentTemplateService;
    private final ContentRestrictionService contentRestrictionService;

    @Override
    public Optional<Content> getContent(@Nullable Long contentId) {
        // A null id yields empty without any query; otherwise fetchContent searches across every
        // content status.
        return Optional.ofNullable(contentId)
                .flatMap(this::fetchContent);
    }

    @Override
    public Optional<Content> getContent(@Nullable Long contentId, int version) {
        // HISTORICAL is accepted alongside CURRENT so that an older version number can be found,
        // not only the latest one.
        return Optional.ofNullable(contentId)
                .flatMap(existingContentId -> contentService.find(DEF_EXPANSIONS)
                        .withStatus(ContentStatus.HISTORICAL, ContentStatus.CURRENT)
                        .withIdAndVersion(ContentId.of(existingContentId), version)
                        .fetch());
    }

    @Override
    public Optional<Content> getPageContent(String spaceKey, String title) {
        // An unknown space key gives an empty space Optional, so flatMap skips the content search
        // and the result is empty.
        return spaceService.find()
                .withKeys(spaceKey)
                .fetch()
                .flatMap(space -> contentService.find(DEF_EXPANSIONS)
                        .withType(ContentType.PAGE)
                        .withSpace(space)
                        .withTitle(title)
                        .fetch());
    }

    @Override
    public Optional<Content> getBlogpostContent(String spaceKey, String title, Calendar postingDay) {
        // The posting day is turned into a local date in the Calendar's own time zone, so only its
        // calendar day is matched; for example, 23:30 in a UTC+2 zone stays on that day instead of
        // moving to the UTC date.
        return spaceService.find()
                .withKeys(spaceKey)
                .fetch()
                .flatMap(space -> contentService.find(DEF_EXPANSIONS)
                        .withSpace(space)
                        .withType(ContentType.BLOG_POST)
                        .withTitle(title)
                        .withCreatedDate(LocalDateTime.ofInstant(postingDay.toInstant(), postingDay.getTimeZone().toZoneId()).toLocalDate())
                        .fetch());
    }

    @Override
    public Optional<Content> getAttachmentContent(Content content, String filename) {
        // Matches an attachment whose container is the given content and whose title equals the
        // file name.
        return contentService.find()
                .withContainer(content)
                .withTitle(filename)
                .withType(ContentType.ATTACHMENT)
                .fetch();
    }

    @Override
    public Optional<ConfluenceContent> getConfluenceContent(Long contentId) {
        // A null id yields empty; otherwise the result of retrieve is wrapped.
        return Optional.ofNullable(contentId).map(this::retrieve);
    }

    /**
     * Checks if content with the given id is present.
     * Besides regular content, this method also looks for content templates and drafts with the given id.
     *
     * @param contentId the id of the given content
     * @return true if the content is found
     */
    @Override
    public boolean isContentPresent(@Nullable Long contentId) {
        if (Objects.isNull(contentId)) {
            return false;
        }

        // Regular content is checked first; the template and draft lookups run only when it is not
        // found.
        if (isConfluenceContentPresent(ContentId.of(contentId))) {
            return true;
        }

        if (isTemplatePresent(contentId)) {
            return true;
        }

        return isDraftPresent(contentId);
    }

    private ConfluenceContent retrieve(long contentId) {
        Content content = fetchContentOrNull(contentId);
        // The template is looked up only when no content has this id, so at most one of the two
        // arguments passed to getInstance is non-null.
        ContentTemplate contentTemplate = Objects.isNull(content) ? fetchContentTemplate(contentId) : null;
        return ConfluenceContent.getInstance(content, contentTemplate);
    }

    private Content fetchContentOrNull(long contentId){
        return fetchContent(contentId).orElse(null);
    }

    private Optional<Content> fetchContent(long contentId) {
        // withAnyStatus lets content match whatever its status, not only current content.
        return contentService.find(DEF_EXPANSIONS).withAnyStatus().withId(ContentId.of(contentId)).fetch();
    }

    private ContentTemplate fetchContentTemplate(long contentId) {
        // An id of 0 returns null without calling the template service.
        if (contentId == 0) {
            return null;
        }

        try {
            return contentTemplateService.find(SPACE_EXPANSION)
                    .withId(ContentTemplateId.fromLong(contentId)).fetchOrNull();
        } catch (PermissionException exception) {
            log.debug("Permission denied", exception);
            return null;
        }
    }

    // Any validation error other than a missing content one means the content exists
    private boolean isConfluenceContentPresent(ContentId contentId) {
        // A valid result from the restriction validator for this id is taken as proof that the
        // content exists.
        ValidationResult validationResult = contentRestrictionService.validator().validateGetRestrictions(contentId);
        if (validationResult.isValid()) {
            return true;
        }

        // Content counts as present when no error carries the missing-content text; a single error
        // whose translation contains NO_CONTENT_MESSAGE makes this false.
        return StreamSupport.stream(validationResult.getErrors().spliterator(), false)
                .noneMatch(error -> error.getMessage().getTranslation().contains(NO_CONTENT_MESSAGE));
    }

    private boolean isDraftPresent(long contentId) {
        // A null draft from the draft manager means no draft has this id.
        return Optional.ofNullable(draftManager.getDraft(contentId)).isPresent();
    }

    private boolean isTemplatePresent(long contentId) {
        return Optional.ofNullable(fetchContentTemplate(contentId)).isPresent();
    }
}
