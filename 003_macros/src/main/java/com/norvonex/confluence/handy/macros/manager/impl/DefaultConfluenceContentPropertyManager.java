/*
 * Reads and writes JSON content properties of Confluence content through ContentPropertyService,
 * keyed by content id and property key. Each write or delete first looks the property up with
 * content and version expanded. Create then rejects an existing key with ConflictException, update
 * rejects a missing one with NotFoundException, and delete only logs when the key is absent.
 * Updates send the new value with a version number one above the stored one, so the stored
 * property must be read before the write.
 */
package com.norvonex.confluence.handy.macros.manager.impl;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.exceptions.ConflictException;
import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentPropertyManager;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class DefaultConfluenceContentPropertyManager implements ConfluenceContentPropertyManager {

    /**
     * Expanding version is what lets an update read the current version number before writing.
     */
    private static final Expansion[] DEFAULT_EXPANSIONS = new Expansion[]{new Expansion("content"), new Expansion("version")};

    private final ContentPropertyService contentPropertyService;

    @Override
    public Optional<JsonContentProperty> getContentProperty(long contentId, String propertyKey) {
        // A null key fails fast with NullPointerException before the service is called.
        Objects.requireNonNull(propertyKey);

        return contentPropertyService
                .find(DEFAULT_EXPANSIONS)
                .withContentId(ContentId.of(contentId))
                .withPropertyKey(propertyKey)
                .fetch();
    }

    @Override
    public boolean isContentPropertyExists(long contentId, String propertyKey) {
        Objects.requireNonNull(propertyKey);

        return getContentProperty(contentId, propertyKey).isPresent();
    }

    @Override
    public void createContentProperty(Content content, String propertyKey, JsonString propertyValue) {
        Objects.requireNonNull(content);
        Objects.requireNonNull(propertyKey);
        Objects.requireNonNull(propertyValue);

        long contentId = content.getId().asLong();

        // A duplicate key for the same content is rejected here with ConflictException before
        // anything is sent to the service.
        if (isContentPropertyExists(contentId, propertyKey)) {
            throw new ConflictException("Content property already exists");
        }
        JsonContentProperty newProperty = buildNewContentProperty(content, propertyKey, propertyValue);

        contentPropertyService.create(newProperty);

        log.debug("Created content property for contentId={}, propertyKey={}", contentId, propertyKey);
    }

    @Override
    public void updateContentProperty(Content content, String propertyKey, JsonString propertyValue) {
        Objects.requireNonNull(content);
        Objects.requireNonNull(propertyKey);
        Objects.requireNonNull(propertyValue);

        long contentId = content.getId().asLong();

        // The stored property is needed for its version number; an update never creates a missing
        // property but throws NotFoundException instead.
        Optional<JsonContentProperty> existingPropertyOptional = getContentProperty(contentId, propertyKey);
        if (existingPropertyOptional.isEmpty()) {
            throw new NotFoundException("No content property found for contentId=" + contentId + " and propertyKey=" + propertyKey);
        }

        JsonContentProperty existingProperty = existingPropertyOptional.get();
        JsonContentProperty newProperty = buildNewContentProperty(content, propertyKey, propertyValue);

        // The new value goes out carrying the next version, computed from the property that was
        // just fetched.
        contentPropertyService.update(getNextVersionProperty(existingProperty, newProperty));
        log.debug("Updated content property for contentId={}, propertyKey={}", contentId, propertyKey);
    }

    @Override
    public void deleteContentProperty(long contentId, String propertyKey) {
        Objects.requireNonNull(propertyKey);

        Optional<JsonContentProperty> optionalProperty = getContentProperty(contentId, propertyKey);
        // An absent property is not an error here; delete only logs it at debug level and returns.
        if (optionalProperty.isPresent()) {
            contentPropertyService.delete(optionalProperty.get());
            log.debug("Deleted content property for contentId={}, propertyKey={}", contentId, propertyKey);
        } else {
            log.debug("No content property found for contentId={}, propertyKey={}", contentId, propertyKey);
        }
    }

    /**
     * Built without a version: create sends it as is, while update adds the next version to it
     * through getNextVersionProperty.
     */
    private static JsonContentProperty buildNewContentProperty(Content content, String propertyKey, JsonString propertyValue) {
        return JsonContentProperty.builder()
                .content(content)
                .key(propertyKey)
                .value(propertyValue)
                .build();
    }

    // Carries the new value with the existing version number incremented by one
    private static JsonContentProperty getNextVersionProperty(JsonContentProperty existingProperty, JsonContentProperty newContentProperty) {
        Version existingPropertyVersion = existingProperty.getVersion();

        // When the stored property has no version, the new property is sent without one.
        if (Objects.isNull(existingPropertyVersion)) {
            return newContentProperty;
        }

        // For example, stored version 3 gives 4; the other version fields are copied from the
        // stored version, and minorEdit is set to false.
        int nextVersionNumber = existingPropertyVersion.getNumber() + 1;
        Version nextVersion = Version.builder(existingPropertyVersion).minorEdit(false).number(nextVersionNumber).build();

        return JsonContentProperty.builder(newContentProperty).version(nextVersion).build();
    }
}
