/*
 * Passes status operations to StatusDao and wraps each returned StatusEntity in a StatusDto. The
 * only logic of its own is the number passed as the last argument of createStatusEntity: a new
 * status gets the set's current count, and copied statuses get their index in the source list.
 * Removal, updates, sorting and the first-available lookup are left entirely to the DAO.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusEntity;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DefaultStatusManager implements StatusManager {
    private final StatusDao dao;

    public DefaultStatusManager(final StatusDao dao) {
        this.dao = dao;
    }

    @Override
    public Optional<StatusDto> getStatus(final int statusId) {
        return dao.getStatusEntity(statusId).map(StatusDto::new);
    }

    @Override
    public Collection<StatusDto> getStatusesBySetId(final int statusSetId) {
        return dao.getStatusEntitiesBySetId(statusSetId).stream()
                .map(StatusDto::new)
                .collect(Collectors.toList());
    }

    @Override
    public StatusDto createStatus(final int statusSetId,
                                  final String name,
                                  final String backgroundColor,
                                  final String textColor) {
        // The count taken before the insert becomes the final argument, the same slot that
        // copyStatusesByStatusSetId fills with a list index. For example, a set with 3 statuses
        // gives the new one 3.
        final int statusesCount = dao.countStatusesBySetId(statusSetId);
        final StatusEntity createdStatus = dao.createStatusEntity(statusSetId,
                name,
                backgroundColor,
                textColor,
                statusesCount);
        return new StatusDto(createdStatus);
    }

    @Override
    public void removeStatus(final int statusId) {
        dao.removeStatusEntity(statusId);
    }

    @Override
    public Optional<StatusDto> updateStatus(final int statusId,
                                            final String name,
                                            final String backgroundColor,
                                            final String textColor) {
        // Empty when the DAO finds no status with this ID.
        return dao.getAndUpdateStatusEntity(statusId, name, backgroundColor, textColor)
                .map(StatusDto::new);
    }

    @Override
    public void sortStatuses(final int statusSetId, final List<Integer> orderedStatusIds) {
        // How the list of IDs is applied to the set is decided entirely by the DAO.
        dao.sortStatusEntities(statusSetId, orderedStatusIds);
    }

    @Override
    public void copyStatusesByStatusSetId(final int sourceStatusSetId, final int targetStatusSetId) {
        final List<StatusEntity> sourceStatusEntities = dao.getStatusEntitiesBySetId(sourceStatusSetId);
        // Copies in the order the DAO returns them and passes indices 0 to n-1; statuses already
        // in the target set are left unchanged.
        for (int i = 0; i < sourceStatusEntities.size(); i++) {
            StatusEntity source = sourceStatusEntities.get(i);
            dao.createStatusEntity(targetStatusSetId,
                    source.getName(),
                    source.getBackgroundColor(),
                    source.getTextColor(),
                    i);
        }
    }

    @Override
    public Optional<StatusDto> getFirstAvailableStatusFromSets(final List<Integer> statusSetIds) {
        // An empty list returns empty without querying the DAO.
        if (statusSetIds.isEmpty()) {
            return Optional.empty();
        }
        return dao.getFirstAvailableStatusEntityFromSets(statusSetIds).map(StatusDto::new);
    }

    @Override
    public int countStatusesBySetId(final int statusSetId) {
        return dao.countStatusesBySetId(statusSetId);
    }

    @Override
    public void removeStatusesBySetId(final int statusSetId) {
        dao.removeStatusEntitiesBySetId(statusSetId);
    }
}
