/*
 * Reads and changes status sets by turning DAO entity lookups into StatusSetDto objects. Lookups
 * by id return an Optional, and owner queries return lists sorted by the DTO's natural order. Each
 * update loads the entity, changes its fields, saves it and converts the saved entity back to a
 * DTO.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetOwner;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusSetDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusSetEntity;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class DefaultStatusSetManager implements StatusSetManager {

    private final StatusSetDao dao;

    public DefaultStatusSetManager(StatusSetDao dao) {
        this.dao = dao;
    }

    @Override
    public Optional<StatusSetDto> getStatusSetById(int statusSetId) {
        // Empty when the DAO finds no entity for the id; otherwise the entity is wrapped in a new
        // DTO.
        return dao.getStatusSetEntityById(statusSetId)
                .map(StatusSetDto::new);
    }

    @Override
    public List<StatusSetDto> getGlobalStatusSets() {
        // Global sets are those whose owner string is exactly "global", fetched through the plain
        // owner lookup.
        return getStatusSetsByOwner("global");
    }

    @Override
    public List<StatusSetDto> getSpaceStatusSets(String spaceKey) {
        String spaceOwner = StatusSetOwner.getSpaceOwner(spaceKey);
        // The owner string comes from StatusSetOwner and goes to the space-owner DAO query, not to
        // the plain owner query used for personal and global sets.
        return getStatusSetsBySpaceOwner(spaceOwner);
    }

    @Override
    public List<StatusSetDto> getStatusSetsBySpaceOwner(String spaceOwner) {
        return toSortedDTO(dao.getStatusSetEntitiesBySpaceOwner(spaceOwner));
    }

    @Override
    public List<StatusSetDto> getPersonalStatusSets(String userKey) {
        String personalOwner = StatusSetOwner.getPersonalOwner(userKey);
        return getStatusSetsByOwner(personalOwner);
    }

    @Override
    public List<StatusSetDto> getStatusSetsByOwner(String owner) {
        return toSortedDTO(dao.getStatusSetEntitiesByOwner(owner));
    }

    @Override
    public StatusSetDto createStatusSet(String name, String owner) {
        // Creates a set with no parent, view type or width by passing null for all three.
        return createStatusSet(name, owner, null, null, null);
    }

    @Override
    public StatusSetDto createStatusSet(String name,
                                        String owner,
                                        @Nullable Integer parentId,
                                        @Nullable Integer viewType,
                                        @Nullable Integer width) {
        StatusSetEntity entity = dao.createStatusSetEntity(name, owner, parentId, viewType, width);
        return new StatusSetDto(entity);
    }

    @Override
    public void removeStatusSetById(int statusSetId) {
        dao.removeStatusSetEntityById(statusSetId);
    }

    @Override
    public int getStatusSetWidthOrDefault(int statusSetId) {
        // Falls back to 88 only when no set has this id; a found set supplies its own value
        // through getWidthOrDefault.
        return getStatusSetById(statusSetId)
                .map(StatusSetDto::getWidthOrDefault)
                .orElse(88);
    }

    @Override
    public Optional<StatusSetDto> renameStatusSet(int statusSetId, String newName) {
        // If the id is unknown the Optional stays empty and nothing is written; otherwise the name
        // is changed and save() persists it before the DTO is built from the same entity.
        return dao.getStatusSetEntityById(statusSetId)
                .map(statusSetEntity -> {
                    statusSetEntity.setName(newName);
                    statusSetEntity.save();
                    return statusSetEntity;
                })
                .map(StatusSetDto::new);
    }

    @Override
    public Optional<StatusSetDto> updateStatusSetViewType(int statusSetId, int viewType, @Nullable Integer width) {
        return dao.getStatusSetEntityById(statusSetId)
                .map(statusSetEntity -> {
                    statusSetEntity.setViewType(viewType);
                    // The width is set from the argument on every call, null included, rather than
                    // only when one is given.
                    statusSetEntity.setWidth(width);
                    statusSetEntity.save();
                    return statusSetEntity;
                })
                .map(StatusSetDto::new);
    }

    @Override
    public Optional<StatusSetDto> updateStatusSetWidth(int statusSetId, int width) {
        return dao.getStatusSetEntityById(statusSetId)
                .map(statusSetEntity -> {
                    statusSetEntity.setWidth(width);
                    statusSetEntity.save();
                    return statusSetEntity;
                })
                .map(StatusSetDto::new);
    }

    private List<StatusSetDto> toSortedDTO(List<StatusSetEntity> entities) {
        // Builds a new list ordered by StatusSetDto's natural ordering, so owner queries return
        // sets in that order whatever order the DAO returns them in.
        return entities.stream()
                .map(StatusSetDto::new)
                .sorted()
                .collect(Collectors.toList());
    }
}
