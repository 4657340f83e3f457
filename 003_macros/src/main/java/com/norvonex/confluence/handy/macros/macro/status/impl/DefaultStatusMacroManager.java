/*
 * Manages status macro records through StatusMacroDao and returns them as StatusMacroDto values
 * built by toStatusMacro. Lookups first try the record by ID, optionally limited to a page, then
 * fall back to StatusMacroIdMapDao, which links an old ID to a newer one either for a given page
 * or by first match. When a macro is asked for on a page where neither the record nor a page-keyed
 * mapping exists, an existing record is copied as a draft for that page and a mapping is stored,
 * so repeat requests resolve to that copy. Updates only ever change records that carry a draft ID,
 * and each change is persisted by calling save on the entity.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.norvonex.confluence.handy.macros.macro.status.StatusMacroManager;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusMacroDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusMacroIdMapDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroEntity;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.defaultString;

@Slf4j
@Component
public class DefaultStatusMacroManager implements StatusMacroManager {
    /**
     * Holds the status macro records; every lookup, creation and update goes through it.
     */
    private final StatusMacroDao statusMacroDao;
    /**
     * Maps an old macro ID to a newer one, optionally per page; it is read by the fallback lookups
     * and written only when a draft copy is made.
     */
    private final StatusMacroIdMapDao statusMacroIdMapDao;

    public DefaultStatusMacroManager(final StatusMacroDao statusMacroDao,
                                     final StatusMacroIdMapDao statusMacroIdMapDao) {
        this.statusMacroDao = statusMacroDao;
        this.statusMacroIdMapDao = statusMacroIdMapDao;
    }

    /**
     * Creation is done by createStatusMacroEntity; when isDraft is true, the stored record gets
     * its own ID as its draft ID.
     */
    @Override
    public StatusMacroDto createStatusMacro(final int statusSetId,
                                            final long statusId,
                                            final boolean outline,
                                            @Nullable final Long confluencePageId,
                                            final boolean labelled,
                                            final String labelPrefix,
                                            final boolean isDraft) {
        log.debug("statusSetId = {}, statusId = {}, outline = {}, confluencePageId = {}, " +
                        "labelled = {}, labelPrefix = {}, isDraft = {}",
                statusSetId, statusId, outline, confluencePageId, labelled, labelPrefix, isDraft);
        final StatusMacroEntity statusMacroEntity = createStatusMacroEntity(
                statusSetId, statusId, outline, confluencePageId, labelled, labelPrefix, isDraft);
        return toStatusMacro(statusMacroEntity);
    }

    /**
     * The new record and its link to sourceStatusMacroId are set up entirely by the DAO; this
     * method only converts the result.
     */
    @Override
    public StatusMacroDto createDraftStatusMacro(final int sourceStatusMacroId,
                                                 final int statusSetId,
                                                 final long statusId,
                                                 final boolean outline,
                                                 @Nullable final Long confluencePageId,
                                                 final boolean labelled,
                                                 final String labelPrefix) {
        log.debug("sourceStatusMacroId = {}, statusSetId = {}, statusId = {}, confluencePageId = {}.",
                sourceStatusMacroId, statusSetId, statusId, confluencePageId);
        final StatusMacroEntity draft = statusMacroDao
                .createDraftStatusMacroEntity(statusSetId, statusId, outline, confluencePageId, labelled, labelPrefix,
                        sourceStatusMacroId);
        log.debug("draftStatusMacro = {}.", draft);
        return toStatusMacro(draft);
    }

    /**
     * Resolves the target via the page-aware lookup, which may already create a draft copy, and
     * then writes the new values only to a record that carries a draft ID.
     */
    @Override
    public Optional<StatusMacroDto> updateStatusMacro(final int statusMacroId,
                                                      final int statusSetId,
                                                      final long statusId,
                                                      final boolean outline,
                                                      final boolean labelled,
                                                      final String prefix,
                                                      @Nullable final Long confluencePageId) {
        final Optional<StatusMacroEntity> entityOptional = getStatusMacroEntityByIdAndConfluencePageIdOrCreateDraftCopy(
                statusMacroId, confluencePageId);
        // Empty when neither the ID nor any mapping resolves a record, so nothing is created or
        // changed.
        if (!entityOptional.isPresent()) {
            return Optional.empty();
        }
        StatusMacroEntity entity = entityOptional.get();
        // A record without a draft ID is never edited here; the values go to a separate record
        // whose draft ID equals statusMacroId.
        if (entity.getDraftId() == null) {
            Optional<StatusMacroEntity> draftStatusMacroEntity =
                    statusMacroDao.getStatusMacroEntityByDraftId(statusMacroId);
            if (draftStatusMacroEntity.isPresent()){
                entity = draftStatusMacroEntity.get();
                entity.setStatusSetId(statusSetId);
                entity.setStatusId(statusId);
                entity.setOutline(outline);
                entity.setLabelled(labelled);
                entity.setLabelPrefix(prefix);
            } else {
                // The new record takes its page from the resolved entity, not from the
                // confluencePageId argument, and then points back to statusMacroId through its
                // draft ID.
                entity = statusMacroDao
                        .createStatusMacroEntity(statusSetId, statusId, outline, entity.getConfluencePageId(), labelled,
                                prefix);
                // Stored by the single save below, together with whatever the other branches
                // changed.
                entity.setDraftId(statusMacroId);
            }
        } else {
            // Records that already have a draft ID, including the self-referencing copies made by
            // the lookup, are edited in place.
            entity.setStatusSetId(statusSetId);
            entity.setStatusId(statusId);
            entity.setOutline(outline);
            entity.setLabelled(labelled);
            entity.setLabelPrefix(prefix);
        }
        entity.save();
        // Optional.of cannot be empty here, because entity is set on every path.
        return Optional.of(entity).map(this::toStatusMacro);
    }

    /**
     * Uses the direct ID only, with no mapping fallback; get() throws NoSuchElementException when
     * no record has this ID.
     */
    @Override
    public StatusMacroDto changeStatusId(final int statusMacroId, final int statusId) {
        final StatusMacroEntity entity = statusMacroDao.getStatusMacroEntity(statusMacroId).get();
        entity.setStatusId(statusId);
        entity.save();
        return toStatusMacro(entity);
    }

    /**
     * Looks up the direct ID only and turns a miss into a RuntimeException that names the ID.
     */
    @Override
    public StatusMacroDto getStatusMacro(final int statusMacroId) {
        return getStatusMacroOptional(statusMacroId)
                .orElseThrow(() -> new RuntimeException(format("Cannot find status macro with ID = %d.",
                        statusMacroId)));
    }

    /**
     * Tries the record with this ID, then the record reached through the first mapping whose old
     * ID matches.
     */
    @Override
    public Optional<StatusMacroDto> getStatusMacroByIdOrByMapping(final int statusMacroId) {
        log.debug("statusMacroId = {}.", statusMacroId);
        return getStatusMacroEntityByIdOrByMapping(statusMacroId).map(this::toStatusMacro);
    }

    /**
     * The page-scoped lookup comes first; if it misses, any record found by ID or mapping is
     * returned regardless of its page. For example, with ID 7 on page 100 and no mapping for (7,
     * 100), a record 7 on page 200 is still returned.
     */
    @Override
    public Optional<StatusMacroDto> getStatusMacroByIdAndPageIdOrFindWithMapping(final int statusMacroId,
                                                                                 final long confluencePageId) {
        log.debug("statusMacroId = {}, confluencePageId = {}.", statusMacroId, confluencePageId);
        final Optional<StatusMacroDto> statusMacroOptional = getStatusMacroEntityByIdAndPageIdOrFindWithMapping(
                        statusMacroId, confluencePageId)
                .map(this::toStatusMacro);
        if (statusMacroOptional.isPresent()) {
            return statusMacroOptional;
        }
        return getStatusMacroEntityByIdOrByMapping(statusMacroId).map(this::toStatusMacro);
    }

    /**
     * Public form of the private lookup, so calling it can create a draft copy and a mapping as a
     * side effect.
     */
    @Override
    public Optional<StatusMacroDto> getStatusMacroByIdAndConfluencePageIdOrCreateDraftCopy(
            final int statusMacroId, @Nullable final Long confluencePageId) {
        log.debug("statusMacroId = {}, confluencePageId = {}.", statusMacroId, confluencePageId);
        return getStatusMacroEntityByIdAndConfluencePageIdOrCreateDraftCopy(statusMacroId, confluencePageId)
                .map(this::toStatusMacro);
    }

    /**
     * The page and label filtering is done by the DAO; this only converts each entity.
     */
    @Override
    public Collection<StatusMacroDto> getStatusMacrosForPageWithLabel(final long confluencePageId) {
        return statusMacroDao.getStatusMacroEntitiesForPageWithLabel(confluencePageId).stream()
                .map(this::toStatusMacro)
                .collect(Collectors.toList());
    }

    /**
     * Offset and limit go straight to the DAO, so the DAO decides the ordering and page size.
     */
    @Override
    public Collection<StatusMacroDto> getStatusMacrosWhereConfluencePageIdIsNotNull(final int statusSetId,
                                                                                    final int offset,
                                                                                    final int limit) {
        return statusMacroDao.getStatusMacroEntitiesWhereConfluencePageIdIsNotNull(statusSetId, offset, limit).stream()
                .map(this::toStatusMacro)
                .collect(Collectors.toList());
    }

    /**
     * Same as the set-only overload, with the extra statusId filter applied by the DAO.
     */
    @Override
    public Collection<StatusMacroDto> getStatusMacrosWhereConfluencePageIdIsNotNull(final int statusSetId,
                                                                                    final int statusId,
                                                                                    final int offset,
                                                                                    final int limit) {
        return statusMacroDao.getStatusMacroEntitiesWhereConfluencePageIdIsNotNull(statusSetId, statusId, offset, limit)
                .stream()
                .map(this::toStatusMacro)
                .collect(Collectors.toList());
    }

    /**
     * Uses the direct ID only; a missing record makes this a no-op.
     */
    @Override
    public void unsetStatusMacroDraftId(final int statusMacroId) {
        log.debug("statusMacroId = {}.", statusMacroId);
        statusMacroDao.getStatusMacroEntity(statusMacroId)
                .ifPresent(statusMacroEntity -> {
                    statusMacroEntity.setDraftId(null);
                    statusMacroEntity.save();
                });
    }

    /**
     * When isDraft is true, the record is saved a second time with its draft ID set to its own ID.
     * For example, if the DAO returns ID 42, then the draft ID becomes 42.
     */
    private StatusMacroEntity createStatusMacroEntity(final int statusSetId,
                                                      final long statusId,
                                                      final boolean outline,
                                                      @Nullable final Long confluencePageId,
                                                      final boolean labelled,
                                                      final String labelPrefix,
                                                      final boolean isDraft) {
        log.debug("statusSetId = {}, statusId = {}, outline = {}, confluencePageId = {}, " +
                        "labelled = {}, labelPrefix = {}, isDraft = {}",
                statusSetId, statusId, outline, confluencePageId, labelled, labelPrefix, isDraft);
        final StatusMacroEntity statusMacroEntity = statusMacroDao
                .createStatusMacroEntity(statusSetId, statusId, outline, confluencePageId, labelled, labelPrefix);
        if (isDraft) {
            statusMacroEntity.setDraftId(statusMacroEntity.getID());
            statusMacroEntity.save();
        }
        return statusMacroEntity;
    }

    private Optional<StatusMacroEntity> getStatusMacroEntityByIdAndConfluencePageIdOrCreateDraftCopy(
            final int statusMacroId, @Nullable final Long confluencePageId) {
        log.debug("statusMacroId = {}, confluencePageId = {}.", statusMacroId, confluencePageId);
        // When confluencePageId is null, this step already runs the ID-or-mapping lookup, so the
        // copy branch below repeats that lookup and, finding nothing, returns empty.
        final Optional<StatusMacroEntity> statusMacroEntityOptional =
                getStatusMacroEntityByIdAndPageIdOrFindWithMapping(statusMacroId, confluencePageId);
        if (statusMacroEntityOptional.isPresent()) {
            return statusMacroEntityOptional;
        }
        // Reached only when no record matches the ID on this page. An existing record found by ID
        // or mapping is copied as a self-referencing draft for this page, and the mapping from the
        // new ID to the requested ID is keyed by page, so later lookups for the same ID and page find
        // the copy instead of copying again.
        return getStatusMacroEntityByIdOrByMapping(statusMacroId)
                .map(originStatusMacroEntity -> {
                    log.debug("originStatusMacroEntity = {}.", originStatusMacroEntity);
                    final StatusMacroEntity draftStatusMacroEntity =
                            copyStatusMacroEntityWithPageIdAsDraft(confluencePageId, originStatusMacroEntity);
                    log.debug("draftStatusMacro = {}.", draftStatusMacroEntity);
                    // The mapping records the requested statusMacroId as the old ID, even when the
                    // origin was itself reached through a mapping.
                    statusMacroIdMapDao.createNewMapping(draftStatusMacroEntity.getID(),
                            statusMacroId, confluencePageId);
                    return draftStatusMacroEntity;
                });
    }

    /**
     * Direct ID only; unlike the public lookups it does not consult the ID map.
     */
    private Optional<StatusMacroDto> getStatusMacroOptional(final int statusMacroId) {
        return statusMacroDao.getStatusMacroEntity(statusMacroId)
                .map(this::toStatusMacro);
    }

    private StatusMacroEntity copyStatusMacroEntityWithPageIdAsDraft(final @Nullable Long confluencePageId,
                                                                     final StatusMacroEntity origin) {
        // A null labelled flag on the origin is copied as false; the status set, status, outline
        // and prefix are copied as they are, and the page is replaced by confluencePageId.
        final boolean isLabeled = Optional.ofNullable(origin.getLabelled()).orElse(Boolean.FALSE);
        return createStatusMacroEntity(origin.getStatusSetId(),
                origin.getStatusId(),
                origin.getOutline(),
                confluencePageId,
                isLabeled,
                origin.getLabelPrefix(),
                true);
    }

    /**
     * The fallback takes the first mapping for this old ID on any page, and it still yields empty
     * if the mapped ID has no record.
     */
    private Optional<StatusMacroEntity> getStatusMacroEntityByIdOrByMapping(final int statusMacroId) {
        log.debug("statusMacroId = {}.", statusMacroId);
        final Optional<StatusMacroEntity> statusMacroEntityOptional = statusMacroDao.getStatusMacroEntity(statusMacroId);
        if (statusMacroEntityOptional.isPresent()) {
            return statusMacroEntityOptional;
        }
        return statusMacroIdMapDao.getFirstStatusMacroIdByOldId(statusMacroId)
                .map(newStatusMacroId -> {
                    log.debug("mapping oldId = {}, newId = {}.", statusMacroId, newStatusMacroId);
                    return newStatusMacroId;
                })
                .flatMap(statusMacroDao::getStatusMacroEntity);
    }

    /**
     * With a null page this becomes the page-agnostic lookup. Otherwise the record must match both
     * ID and page, and the mapped record must also be on that page.
     */
    private Optional<StatusMacroEntity> getStatusMacroEntityByIdAndPageIdOrFindWithMapping(
            final int statusMacroId, @Nullable final Long confluencePageId) {
        log.debug("statusMacroId = {}, confluencePageId = {}.", statusMacroId, confluencePageId);
        if (Objects.isNull(confluencePageId)) {
            return getStatusMacroEntityByIdOrByMapping(statusMacroId);
        }
        final Optional<StatusMacroEntity> statusMacroEntityOptional =
                statusMacroDao.getStatusMacroEntity(statusMacroId, confluencePageId);
        if (statusMacroEntityOptional.isPresent()) {
            return statusMacroEntityOptional;
        }
        return statusMacroIdMapDao
                .getStatusMacroIdByOldIdAndConfluencePageId(statusMacroId, confluencePageId)
                .flatMap(newStatusMacroId -> {
                    log.debug("statusMacroId = {}, confluencePageId = {}, newStatusMacroId = {}.",
                            statusMacroId, confluencePageId, newStatusMacroId);
                    return statusMacroDao.getStatusMacroEntity(newStatusMacroId, confluencePageId);
                });
    }

    /**
     * A null labelled flag becomes false and a null prefix becomes an empty string; the draft ID
     * is passed through unchanged.
     */
    private StatusMacroDto toStatusMacro(final StatusMacroEntity entity) {
        return StatusMacroDto.builder()
                .id(entity.getID())
                .confluencePageId(entity.getConfluencePageId())
                .statusId(entity.getStatusId())
                .statusSetId(entity.getStatusSetId())
                .outline(entity.getOutline())
                .labeled(Boolean.TRUE.equals(entity.getLabelled()))
                .labelPrefix(defaultString(entity.getLabelPrefix()))
                .draftId(entity.getDraftId())
                .build();
    }
}
