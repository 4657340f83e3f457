/*
 * Builds status-set listings and default-status answers on top of the status and status-set
 * managers. Copying a set runs inside one SAL transaction that creates the new set and copies its
 * statuses. Choosing a default status searches personal sets, then space sets, then global sets.
 * The REST listing gathers sets per owner, labels them with an owner name when several owners are
 * asked for, and appends the selected set when it is not among them.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetOwner;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetService;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusSetRestEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class DefaultStatusSetService implements StatusSetService {

    private final UserAccessor userAccessor;
    private final StatusManager statusManager;
    private final StatusSetManager statusSetManager;
    private final TransactionTemplate transactionTemplate;

    public DefaultStatusSetService(UserAccessor userAccessor,
                                   StatusManager statusManager,
                                   StatusSetManager statusSetManager,
                                   TransactionTemplate transactionTemplate) {
        this.userAccessor = userAccessor;
        this.statusManager = statusManager;
        this.statusSetManager = statusSetManager;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public Optional<StatusSetDto> copyStatusSetForUser(int statusSetId, String userKey) {
        String personalOwner = StatusSetOwner.getPersonalOwner(userKey);

        // Returns empty without creating anything when the source set does not exist. The copy
        // keeps the source's name, view type and width, is owned by the user's personal owner
        // string, and records the source id as its parent.
        return transactionTemplate.execute(() ->
                statusSetManager.getStatusSetById(statusSetId)
                        .map(sourceStatusSet -> statusSetManager.createStatusSet(
                                sourceStatusSet.getName(),
                                personalOwner,
                                sourceStatusSet.getId(),
                                sourceStatusSet.getViewType(),
                                sourceStatusSet.getWidth()
                        ))
                        .map(copiedStatusSet -> {
                            // Statuses are copied from the source set id to the new set id only
                            // after the set is created, since the copy needs the new id.
                            statusManager.copyStatusesByStatusSetId(statusSetId, copiedStatusSet.getId());
                            return copiedStatusSet;
                        }));
    }

    @Override
    public Optional<StatusDto> getFirstAvailableStatus(@Nullable String spaceKey,
                                                       @Nullable String userKey) {
        // Each level is tried only when its key is given and ends the search only when it yields a
        // status. For example, a user key whose personal sets have no available status, together
        // with a null space key, sends the search straight to the global sets.
        if (Objects.nonNull(userKey)) {
            List<StatusSetDto> personalStatusSets = statusSetManager.getPersonalStatusSets(userKey);
            Optional<StatusDto> statusOptional = getFirstAvailableStatusFromSets(personalStatusSets);

            if (statusOptional.isPresent()) {
                return statusOptional;
            }
        }

        if (Objects.nonNull(spaceKey)) {
            List<StatusSetDto> spaceStatusSets = statusSetManager.getSpaceStatusSets(spaceKey);
            Optional<StatusDto> statusOptional = getFirstAvailableStatusFromSets(spaceStatusSets);
            if (statusOptional.isPresent()) {
                return statusOptional;
            }
        }

        // Global sets are the final fallback, so the result is empty only when none of the
        // consulted levels supplies a status.
        List<StatusSetDto> globalStatusSets = statusSetManager.getGlobalStatusSets();
        return getFirstAvailableStatusFromSets(globalStatusSets);
    }

    @Override
    public List<StatusSetRestEntity> getStatusSetRestEntities(int statusSetId, String... owners) {
        List<StatusSetRestEntity> statusSetRestEntities = getStatusSetRestEntitiesByOwners(owners);
        boolean isCurrentStatusSetPresent = statusSetRestEntities.stream()
                .anyMatch(statusSetRestEntity -> statusSetRestEntity.getId() == statusSetId);

        // An id of 0 is never appended. Any other id missing from the owners' lists is added at
        // the end, after the sorted per-owner groups.
        if (statusSetId != 0 && !isCurrentStatusSetPresent) {
            Optional<StatusSetDto> statusSetOptional = statusSetManager.getStatusSetById(statusSetId);

            if (statusSetOptional.isPresent()) {
                StatusSetDto statusSet = statusSetOptional.get();
                // The name is always formatted as for a personal set, with the owner's full name
                // in front, whatever the owner type.
                String setName = getPersonalStatusSetFormattedName(statusSet);
                boolean isEmpty = statusManager.countStatusesBySetId(statusSetId) == 0;
                statusSetRestEntities.add(new StatusSetRestEntity(statusSetId,
                        setName,
                        statusSet.getOwner(),
                        statusSet.getParentId(),
                        isEmpty,
                        statusSet.getViewType(),
                        statusSet.getWidth()));

            } else {
                // When the id matches no stored set, an entry with only the id is still added.
                statusSetRestEntities.add(new StatusSetRestEntity(statusSetId));
            }

            return statusSetRestEntities;
        }

        return statusSetRestEntities;
    }

    /**
     * Output keeps the order of the owners argument; sets are sorted only within each owner's
     * group.
     */
    private List<StatusSetRestEntity> getStatusSetRestEntitiesByOwners(String... owners) {
        List<StatusSetRestEntity> categories = new ArrayList<>();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        for (String owner : owners) {
            List<StatusSetRestEntity> ownerCategories = new ArrayList<>();
            String prefix = "";
            // Prefixes are used only when more than one owner is asked for. With owners "user:..."
            // and "space:DOC", user sets become "Full Name: Set" and space sets "DOC: Set". A lone
            // owner, an owner with neither prefix, or a user owner with no logged-in user gets no
            // prefix.
            if (owners.length > 1) {
                if (owner.startsWith("user:")) {
                    prefix = user == null ? "" : user.getFullName() + ": ";
                } else if (owner.startsWith("space:")) {
                    prefix = owner.replace("space:", "") + ": ";
                }
            }

            List<StatusSetDto> statusSets;

            // Space owners use the manager's space-owner query; every other owner uses the plain
            // owner query.
            if (owner.startsWith("space:")) {
                statusSets = statusSetManager.getStatusSetsBySpaceOwner(owner);
            } else {
                statusSets = statusSetManager.getStatusSetsByOwner(owner);
            }

            for (StatusSetDto statusSet : statusSets) {
                // One status count per set, used only to flag empty sets.
                int statusesCount = statusManager.countStatusesBySetId(statusSet.getId());
                boolean isEmptyStatusSet = statusesCount == 0;
                String statusSetName = prefix + statusSet.getName();
                ownerCategories.add(new StatusSetRestEntity(statusSet.getId(),
                        statusSetName,
                        statusSet.getOwner(),
                        statusSet.getParentId(),
                        isEmptyStatusSet,
                        statusSet.getViewType(),
                        statusSet.getWidth()));
            }

            Collections.sort(ownerCategories);
            categories.addAll(ownerCategories);
        }

        return categories;
    }

    private Optional<StatusDto> getFirstAvailableStatusFromSets(List<StatusSetDto> statusSets) {
        // Only the ids are passed on; which status counts as first available is decided by
        // StatusManager.
        List<Integer> statusSetIds = statusSets.stream()
                .map(StatusSetDto::getId)
                .collect(Collectors.toList());

        return statusManager.getFirstAvailableStatusFromSets(statusSetIds);
    }

    private String getPersonalStatusSetFormattedName(StatusSetDto statusSet) {
        String userFullName = getUserFullNameOfPersonalSet(statusSet);
        return String.format("%s: %s", userFullName, statusSet.getName());
    }

    private String getUserFullNameOfPersonalSet(StatusSetDto statusSet) {
        // Removes every "user:" occurrence from the owner to get the key; a missing user yields
        // the name "Unknown".
        String userKey = statusSet.getOwner().replace("user:", "");
        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
        return Objects.isNull(user) ? "Unknown" : user.getFullName();
    }

}
