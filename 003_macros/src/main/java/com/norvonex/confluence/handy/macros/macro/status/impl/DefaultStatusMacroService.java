/*
 * Coordinates status macro persistence with a cache of serialized macros keyed by page id and
 * macro id. Lookup methods read the cache first when a page id is known and otherwise fall through
 * to the macro manager. Mutating methods delegate the change to the manager and then write the
 * returned macro back into the cache. When content is created or updated, the macro ids found in
 * its storage markup are resolved, and any macro still carrying a draft id is published: labels,
 * history records and id mappings are updated before the draft id is cleared. Status name updates
 * in storage markup are queued when they fail or when earlier ones for the same content are
 * pending, and dropdown options are rendered from Velocity templates.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusLabelManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroHistoryManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroService;
import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.cache.PageReindexationCacheManager;
import com.norvonex.confluence.handy.macros.macro.status.cache.StatusMacroUpdateCacheManager;
import com.norvonex.confluence.handy.macros.macro.status.cache.entry.StatusMacroCacheEntry;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusMacroIdMapDao;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;
import com.norvonex.confluence.handy.macros.rest.status.entity.option.StatusDropdownItemRestEntity;
import com.norvonex.confluence.handy.macros.storage.StorageService;
import com.norvonex.confluence.handy.macros.util.ContentEntityUtil;
import com.norvonex.confluence.handy.macros.util.JsonSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DefaultStatusMacroService implements StatusMacroService {

    private final StatusManager statusManager;
    private final LicenseManager licenseManager;
    private final StorageService storageService;
    private final JsonSerializer jsonSerializer;
    private final StatusSetManager statusSetManager;
    private final StatusMacroManager statusMacroManager;
    private final StatusLabelManager statusLabelManager;
    private final StatusMacroIdMapDao statusMacroIdMapDao;
    private final VelocityHelperService velocityHelperService;
    private final StatusMacroHistoryManager statusMacroHistoryManager;
    /**
     * Receives the id of every content whose storage markup passes through
     * updateMacroParamsInContentStorageMarkup, whether or not the update succeeded.
     */
    private final PageReindexationCacheManager reindexationCacheManager;
    /**
     * Holds status name updates per content id that could not be written yet; its contains check
     * is what makes later updates for the same content wait behind them.
     */
    private final StatusMacroUpdateCacheManager statusMacroUpdateCacheManager;

    /**
     * Maps "pageId-macroId" keys to the JSON of a StatusMacroCacheEntry; several keys, including
     * older macro ids, can point to the same macro.
     */
    private final Cache<String, String> cache;

    public DefaultStatusMacroService(StatusManager statusManager,
                                     LicenseManager licenseManager,
                                     StorageService storageService,
                                     JsonSerializer jsonSerializer,
                                     StatusSetManager statusSetManager,
                                     StatusMacroManager statusMacroManager,
                                     StatusLabelManager statusLabelManager,
                                     StatusMacroIdMapDao statusMacroIdMapDao,
                                     VelocityHelperService velocityHelperService,
                                     StatusMacroHistoryManager statusMacroHistoryManager,
                                     PageReindexationCacheManager reindexationCacheManager,
                                     StatusMacroUpdateCacheManager statusMacroUpdateCacheManager,
                                     CacheManager cacheManager) {
        this.statusManager = statusManager;
        this.licenseManager = licenseManager;
        this.storageService = storageService;
        this.jsonSerializer = jsonSerializer;
        this.statusSetManager = statusSetManager;
        this.statusMacroManager = statusMacroManager;
        this.statusLabelManager = statusLabelManager;
        this.statusMacroIdMapDao = statusMacroIdMapDao;
        this.velocityHelperService = velocityHelperService;
        this.statusMacroHistoryManager = statusMacroHistoryManager;
        this.reindexationCacheManager = reindexationCacheManager;
        this.statusMacroUpdateCacheManager = statusMacroUpdateCacheManager;

        // Bounds the cache to 10,000 entries, each dropped after 14 days without being read.
        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .maxEntries(10_000)
                .expireAfterAccess(14, TimeUnit.DAYS)
                .build();
        // The cache is looked up by the entry class name and has no loader, so misses return
        // nothing and are filled only by the put calls in this class.
        this.cache = cacheManager.getCache(StatusMacroCacheEntry.class.getName(), null, cacheSettings);
        // Clearing on construction means each new service instance starts from an empty cache, so
        // no entry written before it can be served.
        this.cache.removeAll();
    }

    /**
     * Resolves a macro for a page, creating a draft copy through the manager when needed, and
     * caches what the manager returns; without a page id the cache is skipped for both read and
     * write.
     */
    @Override
    public Optional<StatusMacroDto> getCachedStatusMacroOrCreateDraftCopyAndCache(int statusMacroId, @Nullable Long confluencePageId) {
        log.debug("statusMacroId = {}, confluencePageId = {}.", statusMacroId, confluencePageId);

        // A cache hit returns the stored copy without touching the manager, so a change made to
        // the macro outside the put calls here stays invisible until the entry is replaced or
        // expires.
        if (Objects.nonNull(confluencePageId)) {
            var statusMacroCacheKey = getStatusMacroCacheKey(confluencePageId, statusMacroId);
            if (cache.containsKey(statusMacroCacheKey))
                return Optional.ofNullable(cache.get(statusMacroCacheKey))
                        .map(this::deserializeStatusMacro)
                        .map(logCachedStatusMacro(statusMacroCacheKey));
        }

        return statusMacroManager.getStatusMacroByIdAndConfluencePageIdOrCreateDraftCopy(statusMacroId, confluencePageId)
                .map(draftStatusMacro -> {
                    log.debug("draftStatusMacro = {}.", draftStatusMacro);

                    // The entry is keyed by the returned macro's id, which can differ from the
                    // requested one: asking for macro 7 on page 42 and getting copy 9 caches it
                    // under "42-9", so a later lookup of 7 on page 42 misses again unless another
                    // put stores "42-7".
                    if (confluencePageId != null) {
                        var draftStatusMacroCacheKey = getStatusMacroCacheKey(confluencePageId, draftStatusMacro.getId());
                        cache.put(draftStatusMacroCacheKey, serializeStatusMacro(draftStatusMacro));

                        log.debug("Cached with key = {}.", draftStatusMacroCacheKey);
                    }

                    return draftStatusMacro;
                });
    }


    /**
     * Read-only counterpart of the previous lookup: it resolves the macro directly or through the
     * id mapping and never writes to the cache, so misses keep reaching the manager until a
     * mutating method stores the entry.
     */
    @Override
    public Optional<StatusMacroDto> getCachedStatusMacroOrFindWithMapping(int statusMacroId, @Nullable Long confluencePageId) {
        log.debug("statusMacroId = {}, confluencePageId = {}.", statusMacroId, confluencePageId);

        // Without a page id no key can be built, so the lookup uses the id or its mapping alone.
        if (Objects.isNull(confluencePageId))
            return statusMacroManager.getStatusMacroByIdOrByMapping(statusMacroId);

        var statusMacroCacheKey = getStatusMacroCacheKey(confluencePageId, statusMacroId);
        if (cache.containsKey(statusMacroCacheKey))
            return Optional.ofNullable(cache.get(statusMacroCacheKey))
                    .map(this::deserializeStatusMacro)
                    .map(logCachedStatusMacro(statusMacroCacheKey));

        return statusMacroManager.getStatusMacroByIdAndPageIdOrFindWithMapping(statusMacroId, confluencePageId);
    }

    /**
     * Changes the status, then stores the updated macro under the content id and its own id and
     * returns that id; empty means no macro was found for the id or its mapping on that content.
     */
    @Override
    public Optional<Integer> changeStatusIdForStatusMacroAndRefreshCache(int macroId, int statusId, long contentId, @Nullable ConfluenceUser author) {
        log.debug("macroId = {}, statusId = {}, contentId = {}, author = {}.", macroId, statusId, contentId, author);

        return changeStatusIdForStatusMacro(macroId, statusId, contentId, author)
                .map(statusMacro -> {
                    log.debug("statusMacro = {}.", statusMacro);

                    var newStatusMacroCacheKey = getStatusMacroCacheKey(contentId, statusMacro.getId());
                    cache.put(newStatusMacroCacheKey, serializeStatusMacro(statusMacro));

                    return statusMacro.getId();
                });
    }

    /**
     * Updates all macro settings through the manager and caches the result only when a page id is
     * given; the returned id is the one the manager reports, which may differ from statusMacroId.
     */
    @Override
    public Optional<Integer> updateStatusMacroAndRefreshCache(int statusMacroId, int statusSetId, long statusId,
                                                              boolean outline, boolean labelled, String prefix,
                                                              @Nullable Long confluencePageId) {
        log.debug("statusMacroId = {}, statusSetId = {}, statusId = {}, outline = {}, labelled = {}, prefix = {}, confluencePageId = {}.", statusMacroId, statusSetId, statusId, outline, labelled, prefix, confluencePageId);

        return statusMacroManager.updateStatusMacro(statusMacroId, statusSetId, statusId, outline, labelled, prefix, confluencePageId)
                .map(statusMacro -> {
                    log.debug("statusMacro = {}.", statusMacro);

                    if (Objects.nonNull(confluencePageId)) {
                        var newStatusMacroCacheKey = getStatusMacroCacheKey(confluencePageId, statusMacro.getId());
                        cache.put(newStatusMacroCacheKey, serializeStatusMacro(statusMacro));
                    }

                    return statusMacro.getId();
                });
    }

    /**
     * Returns the full created macro rather than its id; a null page id leaves it uncached.
     */
    @Override
    public StatusMacroDto createStatusMacroAndCache(int statusSetId, long statusId, boolean outline,
                                                    @Nullable Long confluencePageId, boolean labelled, String labelPrefix, boolean isDraft) {
        log.debug("statusSetId = {}, statusId = {}, outline = {}, confluencePageId = {}, labelled = {}, labelPrefix = {}, isDraft = {}.",
                statusSetId, statusId, outline, confluencePageId, labelled, labelPrefix, isDraft);

        var statusMacro = statusMacroManager.createStatusMacro(statusSetId, statusId, outline, confluencePageId, labelled, labelPrefix, isDraft);

        log.debug("statusMacro = {}.", statusMacro);

        if (Objects.nonNull(confluencePageId)) {
            var statusMacroCacheKey = getStatusMacroCacheKey(confluencePageId, statusMacro.getId());
            cache.put(statusMacroCacheKey, serializeStatusMacro(statusMacro));
        }

        return statusMacro;
    }

    /**
     * The acting user comes from the request thread, so it is null when no user is logged in on
     * that thread.
     */
    @Override
    public Map<String, Map<StatusMacroDto, List<Integer>>> updateLabelAndRefreshCache(long confluencePageId, String label) {
        var author = AuthenticatedUserThreadLocal.get();

        log.debug("confluencePageId = {}, label = {}, author = {}.", confluencePageId, label, author);

        var idsMap = updateLabel(confluencePageId, label, author);

        // Every id in a macro's list, its older mapped ids plus its current id, gets the same
        // serialized macro, so a cache lookup on this page by any of them returns the updated
        // state; ids [3, 5] on page 42 write "42-3" and "42-5".
        for (var labelIds: idsMap.entrySet()) {
            for (var entry: labelIds.getValue().entrySet()) {
                for (var id : entry.getValue()) {
                    var statusMacroCacheKey = getStatusMacroCacheKey(confluencePageId, id);
                    cache.put(statusMacroCacheKey, serializeStatusMacro(entry.getKey()));
                }
            }
        }

        return idsMap;
    }

    /**
     * Walks each status macro definition in the new content's storage markup and publishes any
     * that still carry a draft id, crediting the content creator.
     */
    @Override
    public void createStatusMacrosForCreatedContent(ContentEntityObject ceo) {
        storageService.handleStatusMacroDefinitions(ceo, (macroDefinition) -> {
            // The id parameter must be an integer string; anything else makes parseInt throw
            // NumberFormatException out of the handler.
            var statusMacroId = Integer.parseInt(macroDefinition.getParameter("id"));
            var contentId = ceo.getId();

            log.debug("statusMacroId = {}, pageId = {}.", statusMacroId, contentId);

            getCachedStatusMacroOrCreateDraftCopyAndCache(statusMacroId, contentId)
                    .ifPresent(statusMacro -> {
                        log.debug("statusMacroIdOld = {}, statusMacroIdNew = {}, pageId = {}.", statusMacroId, statusMacro.getId(), contentId);

                        // Macros without a draft id are already published and are left as found.
                        if (statusMacro.getDraftId().isPresent()) {
                            var author = ContentEntityUtil.getContentCreator(ceo);
                            publishStatusMacroDraftAndCache(statusMacro, statusMacroId, contentId, author);
                        }
                    });
        });
    }

    /**
     * Same walk as for created content, but ids are resolved through the mapping instead of
     * creating copies, and the given last modifier is credited.
     */
    @Override
    public void publishStatusMacrosForUpdatedContent(ContentEntityObject ceo, ConfluenceUser lastModifier) {
        storageService.handleStatusMacroDefinitions(ceo, (macroDefinition) -> {
            var statusMacroId = Integer.parseInt(macroDefinition.getParameter("id"));
            var contentId = ceo.getId();

            log.debug("statusMacroId = {}, pageId = {}.", statusMacroId, contentId);

            getCachedStatusMacroOrFindWithMapping(statusMacroId, contentId)
                    .ifPresent(statusMacro -> {
                        log.debug("statusMacroIdOld = {}, statusMacroIdNew = {}, pageId = {}.", statusMacroId, statusMacro.getId(), contentId);

                        if (statusMacro.getDraftId().isPresent()) {
                            publishStatusMacroDraftAndCache(statusMacro, statusMacroId, contentId, lastModifier);
                        }
                    });
        });
    }

    /**
     * Returns the content version written by the status name update, or 0 when no name update ran,
     * the content is not a page, blog post or comment, or the update was queued.
     */
    @Override
    public int updateMacroParamsInContentStorageMarkup(long contentId, @Nullable Content content, int currentMacroId, int newMacroId, String statusName) {
        var pageVersion = 0;
        try {
            // Equal ids mean the markup already references the right macro, so the replace is
            // skipped.
            if (newMacroId != currentMacroId)
                storageService.replaceStatusMacroIdInContentStorage(contentId, currentMacroId, newMacroId);

            // Only pages, blog posts and comments get their status names rewritten; null content
            // or other types skip this step without error.
            if (Objects.nonNull(content) && content.getType().in(ContentType.PAGE, ContentType.BLOG_POST, ContentType.COMMENT)) {
                // If updates for this content are already queued, writing now would overtake them,
                // so the exception routes this one into the queue behind them.
                if (statusMacroUpdateCacheManager.contains(contentId))
                    throw new Exception("Need to keep status macro update order");

                pageVersion = storageService.updateStatusName(contentId, newMacroId, statusName);
            }
        } catch (Exception e) {
            // Failures from the replace or the name update land here too; for the three content
            // types the name is queued under the current id and, when it changed, also under the
            // new id, while failures on other content leave no queue entry.
            if (Objects.nonNull(content) && content.getType().in(ContentType.PAGE, ContentType.BLOG_POST, ContentType.COMMENT)) {
                statusMacroUpdateCacheManager.add(contentId, currentMacroId, statusName);
                if (newMacroId != currentMacroId) {
                    statusMacroUpdateCacheManager.add(contentId, newMacroId, statusName);
                }
            }
        }

        // Reindexing is requested whatever happened above, including after a caught failure.
        reindexationCacheManager.add(contentId);
        return pageVersion;
    }

    /**
     * Builds the status dropdown options: one license notice item when unlicensed, else an
     * optional search box item followed by at most limit matching statuses.
     */
    @Override
    public List<StatusDropdownItemRestEntity> getStatusDropdownItemRestEntities(StatusMacroDto statusMacro,
                                                                                int originalStatusMacroId,
                                                                                int limit,
                                                                                String query,
                                                                                boolean searchInput) {
        if (!licenseManager.isActive()) {
            String licenseItemContent = velocityHelperService.getRenderedTemplate("/vm/status/status-license.vm", MacroUtils.defaultVelocityContext());
            return Collections.singletonList(new StatusDropdownItemRestEntity(licenseItemContent));
        }
        // One parameter map is shared by all templates below and mutated per status, so every
        // option sees the same base values and only the status entry changes.
        Map<String, Object> params = MacroUtils.defaultVelocityContext();
        params.put("licensed", true);
        params.put("outline", statusMacro.isOutline());
        params.put("macroId", originalStatusMacroId);
        params.put("pageId", statusMacro.getConfluencePageIdOrNegativeValue());
        params.put("important", "");
        // view stays 0 and width stays unset when the status set is not found.
        params.put("view", 0);

        statusSetManager.getStatusSetById(statusMacro.getStatusSetId())
                .ifPresent(statusSet -> {
                    params.put("view", statusSet.getViewType());
                    params.put("width", statusSet.getWidthOrDefault());
                });

        // Capacity limit + 1 covers the search box plus up to limit status items.
        List<StatusDropdownItemRestEntity> dropdownItems = new ArrayList<>(limit + 1);
        Collection<StatusDto> statuses = statusManager.getStatusesBySetId(statusMacro.getStatusSetId());
        // The search box appears only when searching is enabled and the set has more statuses than
        // can be shown; 25 statuses with limit 20 put total 25 and shown 20 into the template.
        if (searchInput && statuses.size() > limit) {
            params.put("total", statuses.size());
            params.put("shown", limit);
            String itemContent = velocityHelperService.getRenderedTemplate("/vm/status/status-search-box.vm", params);
            dropdownItems.add(new StatusDropdownItemRestEntity(itemContent, true));
        }
        // Matching is a case-insensitive substring test, so an empty query keeps every status and
        // limit alone caps the list.
        String searchLC = query.toLowerCase();

        statuses.stream().filter(status -> status.getName().toLowerCase().contains(searchLC))
                .limit(limit)
                .forEach(status -> {
                    // Overwritten on each pass, so each render sees only the current status.
                    params.put("status", status);

                    String statusItemContent = velocityHelperService.getRenderedTemplate("/vm/status/status-option.vm", params);
                    dropdownItems.add(new StatusDropdownItemRestEntity(statusItemContent));
                });
        return dropdownItems;
    }


    /**
     * Order: remove the old status label, record the change in history, change the status id, then
     * add the label of the new status; the same macro id is passed as both ids of the history
     * record.
     */
    private Optional<StatusMacroDto> changeStatusIdForStatusMacro(int statusMacroId, int statusId, long confluencePageId, @Nullable ConfluenceUser author) {
        log.debug("statusMacroId = {}, statusId = {}, confluencePageId = {}, author = {}.", statusMacroId, statusId, confluencePageId, author);

        return statusMacroManager.getStatusMacroByIdAndPageIdOrFindWithMapping(statusMacroId, confluencePageId)
                .map(statusMacro -> {
                    log.debug("statusMacro = {}.", statusMacro);

                    // A macro whose current status no longer exists has no old label to remove.
                    // The new status id below is still unwrapped without a check.
                    var status = statusManager.getStatus(statusMacro.extractStatusId());

                    log.debug("status = {}.", status);

                    status.ifPresent(oldStatus -> statusLabelManager.removeLabel(statusMacro, oldStatus));

                    // History is written before the change, with the target status id and the
                    // macro's current set and outline.
                    statusMacroHistoryManager.createStatusMacroChange(
                            statusMacro.getId(),
                            statusMacro.getId(),
                            statusMacro.getStatusSetId(),
                            (long) statusId,
                            statusMacro.isOutline(),
                            author);

                    var updatedStatusMacro = statusMacroManager.changeStatusId(statusMacro.getId(), statusId);

                    log.debug("updatedStatusMacro = {}.", updatedStatusMacro);

                    var newStatus = statusManager.getStatus(statusId).get();

                    log.debug("newStatus = {}.", newStatus);

                    statusLabelManager.addLabel(updatedStatusMacro, newStatus);

                    return updatedStatusMacro;
                });
    }

    /**
     * Maps an incoming page label to a status for each macro the manager returns for the page,
     * changes the status of those that differ, and returns status name to macro to the ids it
     * should be cached under.
     */
    private Map<String, Map<StatusMacroDto, List<Integer>>> updateLabel(long confluencePageId, String label, @Nullable ConfluenceUser author) {
        log.debug("confluencePageId = {}, label = {}, author = {}.", confluencePageId, label, author);

        var idsMap = new HashMap<String, Map<StatusMacroDto, List<Integer>>>();
        var statusesBySetId = new HashMap<Integer, Collection<StatusDto>>();
        var statusMacros = statusMacroManager.getStatusMacrosForPageWithLabel(confluencePageId);

        statusMacros.forEach(statusMacro -> {
            // Unless the macro is labeled, the whole label is taken as the status name.
            var status = label;

            // For a labeled macro the prefix is stripped and then checked: prefix "st-" with label
            // "st-done" gives status "done", and "st-done" minus "done" is "st-", so it passes;
            // label "done" leaves "", which is not "st-", so the macro is skipped.
            if (statusMacro.isLabeled()) {
                status = label.replace(statusMacro.getLabelPrefix(), "");
                if (!statusMacro.getLabelPrefix().equals(label.replace(status, "")))
                    return;
            }

            var statusSetId = statusMacro.getStatusSetId();
            Collection<StatusDto> statuses;
            // Statuses are fetched once per status set within this call, so macros sharing a set
            // cost one fetch.
            if (statusesBySetId.containsKey(statusSetId)) {
                statuses = statusesBySetId.get(statusSetId);
            } else {
                statuses = statusManager.getStatusesBySetId(statusSetId);
                statusesBySetId.put(statusSetId, statuses);
            }

            // Name matching ignores case; on no match underscores become spaces, so label
            // "in_progress" can match a status named "In Progress", and the converted name then
            // keys the result map.
            if (statuses != null) {
                var statusEntityOptional = findStatusByName(statuses, status);
                if (!statusEntityOptional.isPresent()) {
                    status = status.replaceAll("_", " ");
                    statusEntityOptional = findStatusByName(statuses, status);
                }
                if (statusEntityOptional.isPresent()) {
                    var statusEntity = statusEntityOptional.get();
                    // Macros already on the matched status are left out of the result.
                    if (!Long.valueOf(statusEntity.getId()).equals(statusMacro.getStatusId())) {
                        // The key is added before the macro lookup, so a failed lookup still
                        // leaves an empty inner map under the status name.
                        if (!idsMap.containsKey(status))
                            idsMap.put(status, new HashMap<>());

                        // The macro is loaded directly or through its mapping before the change,
                        // and history uses that copy's set and outline.
                        var statusMacroForUpdateOptional = statusMacroManager.getStatusMacroByIdOrByMapping(statusMacro.getId());
                        if (statusMacroForUpdateOptional.isPresent()) {
                            var statusMacroForUpdate = statusMacroForUpdateOptional.get();

                            statusMacroHistoryManager.createStatusMacroChange(
                                    statusMacroForUpdate.getId(),
                                    statusMacroForUpdate.getId(),
                                    statusMacroForUpdate.getStatusSetId(),
                                    (long) statusEntity.getId(),
                                    statusMacroForUpdate.isOutline(),
                                    author);

                            statusMacroManager.changeStatusId(statusMacroForUpdate.getId(), statusEntity.getId());
                            // The list of older ids mapped to this macro on the page is extended
                            // with its current id, so the caller caches the macro under all of
                            // them.
                            var ids = statusMacroIdMapDao.getOldStatusMacroIds(statusMacro.getId(), confluencePageId);

                            ids.add(statusMacro.getId());

                            // Read again after the change so the map holds the macro with its new
                            // status id.
                            var actualStatusMacro = statusMacroManager.getStatusMacro(statusMacro.getId());
                            idsMap.get(status).put(actualStatusMacro, ids);
                        }
                    }
                }
            }
        });

        return idsMap;
    }

    /**
     * Publishes the draft and caches the result under the id taken from the markup rather than the
     * published macro's id, so the next lookup of that markup id on the page finds the published
     * macro.
     */
    private void publishStatusMacroDraftAndCache(StatusMacroDto draftStatusMacro, int statusMacroId,
                                                 @Nullable Long confluencePageId, @Nullable ConfluenceUser author) {
        log.debug("draftStatusMacro = {}, statusMacroId = {}, confluencePageId = {}, author = {}.",
                draftStatusMacro, statusMacroId, confluencePageId, author);

        var statusMacro = publishDraft(draftStatusMacro, confluencePageId, author);

        log.debug("statusMacro = {}.", statusMacro);

        if (Objects.nonNull(confluencePageId)) {
            var statusMacroCacheKey = getStatusMacroCacheKey(confluencePageId, statusMacroId);
            cache.put(statusMacroCacheKey, serializeStatusMacro(statusMacro));
        }
    }

    /**
     * No draft id: returned unchanged. A draft id equal to the macro's own id marks a draft
     * published in place; any other draft id points to a macro that this one replaces on the page.
     */
    private StatusMacroDto publishDraft(StatusMacroDto statusMacro, @Nullable Long confluencePageId,
                                        @Nullable ConfluenceUser author) {
        log.debug("statusMacro = {}, confluencePageId = {}, author = {}.", statusMacro, confluencePageId, author);

        if (!statusMacro.getDraftId().isPresent())
            return statusMacro;

        // In-place publish: clear the draft id, record a history entry with no set, status or
        // outline, add the label of the current status, then reload the macro.
        if (statusMacro.getId() == statusMacro.getDraftId().get()) {
            statusMacroManager.unsetStatusMacroDraftId(statusMacro.getId());

            statusMacroHistoryManager.createStatusMacroChange(statusMacro.getId(), statusMacro.getId(), null, null, null, author);
            statusManager.getStatus(statusMacro.extractStatusId())
                    .ifPresent(status -> statusLabelManager.addLabel(statusMacro, status));

            return statusMacroManager.getStatusMacro(statusMacro.getId());
        }

        var statusMacroDraftId = statusMacro.getDraftId().get();
        // The replaced macro, or a page copy of it, loses its status label, gets a history entry
        // linking its id to this macro's id with this macro's set, status and outline, and is
        // mapped to this macro's id on the page.
        statusMacroManager.getStatusMacroByIdAndConfluencePageIdOrCreateDraftCopy(statusMacroDraftId, confluencePageId)
                .ifPresent(statusMacroDraftCopy -> {
                    log.debug("statusMacroDraftId = {}, confluencePageId = {}, statusMacroDraftCopy = {}.",
                            statusMacroDraftId, confluencePageId, statusMacroDraftCopy);

                    statusManager.getStatus(statusMacroDraftCopy.extractStatusId())
                            .ifPresent(status -> statusLabelManager.removeLabel(statusMacroDraftCopy, status));

                    statusMacroHistoryManager.createStatusMacroChange(statusMacroDraftCopy.getId(),
                                                                      statusMacro.getId(),
                                                                      statusMacro.getStatusSetId(),
                                                                      statusMacro.getStatusId(),
                                                                      statusMacro.isOutline(),
                                                                      author);

                    statusMacroIdMapDao.createNewMapping(statusMacro.getId(), statusMacroDraftCopy.getId(), confluencePageId);
                });
        // This path ends like the in-place one: status label added, draft id cleared, and a fresh
        // read so the caller sees the cleared draft id.
        statusManager.getStatus(statusMacro.extractStatusId())
                .ifPresent(status -> statusLabelManager.addLabel(statusMacro, status));

        statusMacroManager.unsetStatusMacroDraftId(statusMacro.getId());

        return statusMacroManager.getStatusMacro(statusMacro.getId());
    }

    /**
     * First status whose name equals the given name ignoring case; empty when none matches.
     */
    private Optional<StatusDto> findStatusByName(Collection<StatusDto> statuses, String name) {
        return statuses.stream()
                .filter(statusDto -> statusDto.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    /**
     * Page 42 and macro 7 give "42-7"; the dash keeps that key apart from page 4 with macro 27,
     * which gives "4-27".
     */
    private String getStatusMacroCacheKey(long confluencePageId, int statusMacroId) {
        return confluencePageId + "-" + statusMacroId;
    }

    /**
     * Identity mapping used inside Optional.map so cache hits are logged without changing the
     * value.
     */
    private static Function<StatusMacroDto, StatusMacroDto> logCachedStatusMacro(String statusMacroCacheKey) {
        return statusMacro -> {
            log.debug("StatusMacro from cache. key = {}, statusMacro = {}.", statusMacroCacheKey, statusMacro);

            return statusMacro;
        };
    }

    /**
     * The macro is wrapped in StatusMacroCacheEntry before JSON serialization, and
     * deserializeStatusMacro reverses both steps, so the cache stores only strings.
     */
    private String serializeStatusMacro(StatusMacroDto statusMacro) {
        return jsonSerializer.serialize(new StatusMacroCacheEntry(statusMacro));
    }

    private StatusMacroDto deserializeStatusMacro(String serializedStatusMacroCacheEntry) {
        return jsonSerializer
                .deserialize(serializedStatusMacroCacheEntry, StatusMacroCacheEntry.class)
                .toStatusMacroDto();
    }
}
