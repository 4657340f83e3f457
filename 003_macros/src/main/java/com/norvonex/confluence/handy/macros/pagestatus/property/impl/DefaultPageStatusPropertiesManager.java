/*
 * Stores a page's current status and its change history as two JSON content properties, handing
 * storage to the content property manager and serialization to the JSON serializer. Create and
 * update build both JSON values first, then write the pair inside one transaction. Update reads
 * the stored history, adds a change that records the previous set and status ids, and trims the
 * list to the newest entries. Reads turn the stored JSON string back into the model types.
 */
package com.norvonex.confluence.handy.macros.pagestatus.property.impl;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentPropertyManager;
import com.norvonex.confluence.handy.macros.pagestatus.property.PageStatusPropertiesManager;
import com.norvonex.confluence.handy.macros.pagestatus.property.model.PageStatusHistoryChange;
import com.norvonex.confluence.handy.macros.pagestatus.property.model.PageStatusHistoryProperty;
import com.norvonex.confluence.handy.macros.pagestatus.property.model.PageStatusProperty;
import com.norvonex.confluence.handy.macros.util.AuthenticatedUserUtil;
import com.norvonex.confluence.handy.macros.util.JsonSerializer;
import com.norvonex.confluence.handy.macros.util.TimeFormatter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import static java.util.Objects.requireNonNull;

@Component
@RequiredArgsConstructor
public class DefaultPageStatusPropertiesManager implements PageStatusPropertiesManager {

    private final ConfluenceContentPropertyManager contentPropertyManager;
    private final JsonSerializer jsonSerializer;
    private final TimeFormatter timeFormatter;
    private final TransactionTemplate transactionTemplate;

    public boolean isPageStatusPropertyExists(long contentId) {
        return contentPropertyManager.isContentPropertyExists(contentId, PAGE_STATUS_PROPERTY_KEY);
    }

    public boolean isPageStatusHistoryPropertyExists(long contentId) {
        return contentPropertyManager.isContentPropertyExists(contentId, PAGE_STATUS_HISTORY_PROPERTY_KEY);
    }

    /**
     * Empty when the page has no property under the status key; otherwise the stored JSON text is
     * unwrapped from the property and its JsonString and deserialized into a PageStatusProperty.
     */
    public Optional<PageStatusProperty> getPageStatusProperty(long contentId) {

        return contentPropertyManager.getContentProperty(contentId, PAGE_STATUS_PROPERTY_KEY)
                .map(JsonContentProperty::getValue)
                .map(JsonString::getValue)
                .map(this::deserializePageStatusProperty);
    }

    /**
     * Same unwrapping as the status read, but for the history key; updatePageStatusProperties uses
     * the result to choose between extending a stored history and starting a new one.
     */
    public Optional<PageStatusHistoryProperty> getPageStatusHistoryProperty(long contentId) {

        return contentPropertyManager.getContentProperty(contentId, PAGE_STATUS_HISTORY_PROPERTY_KEY)
                .map(JsonContentProperty::getValue)
                .map(JsonString::getValue)
                .map(this::deserializePageStatusHistoryProperty);
    }

    public void createPageStatusProperties(Content content, StatusDto status) {

        requireNonNull(content);
        requireNonNull(status);

        // An unauthenticated call records the empty string as the user key, both as author and as
        // contributor.
        String authenticatedUserKey = AuthenticatedUserUtil.getAuthenticatedUserKey().orElse("");

        // Both values are serialized before the transaction opens, so the transaction callback
        // only performs the writes.
        JsonString pageStatusPropertyValue = createPageStatusPropertyValue(status);
        JsonString pageStatusHistoryPropertyValue = createPageStatusHistoryPropertyValue(status, authenticatedUserKey);

        // Both properties are created in the same transaction; the callback returns null because
        // execute expects a result.
        transactionTemplate.execute(() -> {
            contentPropertyManager.createContentProperty(content, PAGE_STATUS_PROPERTY_KEY, pageStatusPropertyValue);
            contentPropertyManager.createContentProperty(content, PAGE_STATUS_HISTORY_PROPERTY_KEY, pageStatusHistoryPropertyValue);
            return null;
        });
    }

    public void updatePageStatusProperties(Content content, StatusDto status) {

        requireNonNull(content);
        requireNonNull(status);

        // The id is needed to read the current history; the writes themselves take the Content
        // object.
        long contentId = content.getId().asLong();

        String authenticatedUserKey = AuthenticatedUserUtil.getAuthenticatedUserKey().orElse("");

        JsonString pageStatusPropertyValue = createPageStatusPropertyValue(status);

        // With a stored history the new change is added to it; when the history property is
        // missing, a fresh one-entry history is built as on create, with the current user as
        // author.
        JsonString pageStatusHistoryPropertyValue = getPageStatusHistoryProperty(contentId)
                .map(pageStatusHistoryProperty -> createUpdatedPageStatusHistoryPropertyValue(status, authenticatedUserKey, pageStatusHistoryProperty))
                .orElseGet(() -> createPageStatusHistoryPropertyValue(status, authenticatedUserKey));

        // Both updates share one transaction; the history used to build the new value was read
        // before it opened.
        transactionTemplate.execute(() -> {
            contentPropertyManager.updateContentProperty(content, PAGE_STATUS_PROPERTY_KEY, pageStatusPropertyValue);
            contentPropertyManager.updateContentProperty(content, PAGE_STATUS_HISTORY_PROPERTY_KEY, pageStatusHistoryPropertyValue);
            return null;
        });
    }

    /**
     * Removes both keys in one transaction, keyed only by the content id.
     */
    public void deletePageStatusProperties(long contentId) {

        transactionTemplate.execute(() -> {
            contentPropertyManager.deleteContentProperty(contentId, PAGE_STATUS_PROPERTY_KEY);
            contentPropertyManager.deleteContentProperty(contentId, PAGE_STATUS_HISTORY_PROPERTY_KEY);
            return null;
        });
    }

    /**
     * Holds only the current status: its id, set id and name, taken from the DTO.
     */
    private JsonString createPageStatusPropertyValue(StatusDto status) {

        PageStatusProperty newProperty = PageStatusProperty.builder()
                .statusId(status.getId())
                .statusSetId(status.getStatusSetId())
                .status(status.getName())
                .build();

        return new JsonString(jsonSerializer.serialize(newProperty));
    }

    private JsonString createPageStatusHistoryPropertyValue(StatusDto statusDto, String userKey) {

        // One timestamp is used for the change entry and for the property's last-change fields, so
        // both agree.
        long timestamp = System.currentTimeMillis();

        PageStatusHistoryChange historyChange = buildPageStatusHistoryChange(statusDto, userKey, timestamp);
        List<PageStatusHistoryChange> historyChanges = Collections.singletonList(historyChange);
        // On creation the single contributor is also the author.
        Set<String> userKeys = Collections.singleton(userKey);
        PageStatusHistoryProperty historyProperty = buildPageStatusHistoryProperty(userKey, userKeys, historyChanges, timestamp);

        return new JsonString(jsonSerializer.serialize(historyProperty));
    }

    /**
     * Keeps the original author from the stored history while adding the current user to the
     * contributors and a new entry to the changes.
     */
    private JsonString createUpdatedPageStatusHistoryPropertyValue(StatusDto status, String newContributorUserKey, PageStatusHistoryProperty previousPageStatusHistoryProperty) {

        long timestamp = System.currentTimeMillis();
        String pageStatusAuthorUserKey = previousPageStatusHistoryProperty.getAuthor();
        Set<String> contributorUserKeys = previousPageStatusHistoryProperty.getAuthorUserKeys();
        List<PageStatusHistoryChange> previousChanges = previousPageStatusHistoryProperty.getChanges();

        List<PageStatusHistoryChange> updatedHistoryChanges = getUpdatedPageStatusHistoryChanges(previousChanges, status, newContributorUserKey, timestamp);
        Set<String> updatedUserKeys = getUpdatedUserKeys(newContributorUserKey, contributorUserKeys);
        PageStatusHistoryProperty updatedHistoryProperty = buildPageStatusHistoryProperty(pageStatusAuthorUserKey, updatedUserKeys, updatedHistoryChanges, timestamp);

        return new JsonString(jsonSerializer.serialize(updatedHistoryProperty));
    }

    /**
     * Returns at most PAGE_STATUS_HISTORY_MAX_SIZE changes, newest first. Example: with 50 stored
     * changes the new one makes 51, and the limit keeps the new change plus the 49 most recent,
     * dropping the oldest.
     */
    private List<PageStatusHistoryChange> getUpdatedPageStatusHistoryChanges(List<PageStatusHistoryChange> previousChanges, StatusDto status, String userKey, long timestamp) {

        // Sorted newest first, so first() is the latest change
        TreeSet<PageStatusHistoryChange> historyChanges = new TreeSet<>(previousChanges);

        PageStatusHistoryChange newChange;
        // An empty list of stored changes gets a first entry without previous ids; otherwise the
        // newest entry's set and status ids become the new entry's previous ids.
        if (!historyChanges.isEmpty()) {
            PageStatusHistoryChange previousChange = historyChanges.first();
            newChange = buildNextPageStatusHistoryChange(status, userKey, timestamp, previousChange);
        } else {
            newChange = buildPageStatusHistoryChange(status, userKey, timestamp);
        }

        // TreeSet ordering uses compareTo, which looks only at the timestamp, so a new change
        // whose timestamp equals a stored one is treated as already present and not added.
        historyChanges.add(newChange);

        return historyChanges.stream()
                .limit(PAGE_STATUS_HISTORY_MAX_SIZE)
                .collect(Collectors.toList());
    }

    /**
     * Union of the stored contributors and the current user; a key already present is not
     * duplicated, so repeated updates by one user leave the set unchanged, and the order is not
     * kept.
     */
    private static Set<String> getUpdatedUserKeys(String userKey, Set<String> authors) {

        return Stream.concat(
                authors.stream(),
                Stream.of(userKey)
        ).collect(Collectors.toSet());
    }

    /**
     * Entry for a first change: previous ids stay null and are left out of the JSON.
     */
    private PageStatusHistoryChange buildPageStatusHistoryChange(StatusDto statusDto, String userKey, long timestamp) {

        return PageStatusHistoryChange.builder()
                .authorUserKey(userKey)
                .setId(statusDto.getStatusSetId())
                .statusId(statusDto.getId())
                .timestamp(timestamp)
                .date(timeFormatter.formatUTC(timestamp))
                .build();
    }

    private PageStatusHistoryChange buildNextPageStatusHistoryChange(StatusDto status, String userKey, long timestamp, PageStatusHistoryChange previousChange) {

        // Integer.parseInt throws NumberFormatException if the stored ids are empty or not
        // numeric, which stops the update before anything is written.
        int prevSetId = previousChange.getSetIdAsInt();
        int prevStatusId = previousChange.getStatusIdAsInt();

        return PageStatusHistoryChange.builder()
                .authorUserKey(userKey)
                .setId(status.getStatusSetId())
                .statusId(status.getId())
                .prevSetId(prevSetId)
                .prevStatusId(prevStatusId)
                .timestamp(timestamp)
                .date(timeFormatter.formatUTC(timestamp))
                .build();
    }

    /**
     * The author stays fixed across updates while userKeys collects every contributor; the
     * timestamp is stored both raw and as a UTC-formatted string.
     */
    private PageStatusHistoryProperty buildPageStatusHistoryProperty(String author, Set<String> userKeys, List<PageStatusHistoryChange> historyChanges, long timestamp) {

        return PageStatusHistoryProperty.builder()
                .author(author)
                .authorUserKeys(userKeys)
                .changes(historyChanges)
                .lastChangeTimestamp(timestamp)
                .lastChangeTimestampDate(timeFormatter.formatUTC(timestamp))
                .build();
    }

    private PageStatusProperty deserializePageStatusProperty(String pageStatusPropertyValue) {
        return jsonSerializer.deserialize(pageStatusPropertyValue, PageStatusProperty.class);
    }

    private PageStatusHistoryProperty deserializePageStatusHistoryProperty(String pageStatusHistoryPropertyValue) {
        return jsonSerializer.deserialize(pageStatusHistoryPropertyValue, PageStatusHistoryProperty.class);
    }
}
