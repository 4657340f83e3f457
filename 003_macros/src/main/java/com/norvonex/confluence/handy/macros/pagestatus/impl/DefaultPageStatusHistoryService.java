/*
 * Builds the REST view of a page's status history from its stored history property, turning each
 * recorded change into an entity with the new and previous status, each status's set width, the
 * author as a user entity and the formatted change time. Status and status set lookups go through
 * two maps created per call and passed down through the helpers, so an id repeated across many
 * changes is fetched from its manager once. A page without a history property yields an empty
 * list.
 */
package com.norvonex.confluence.handy.macros.pagestatus.impl;

import com.atlassian.confluence.core.DateFormatter;
import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.manager.HandyDateFormatter;
import com.norvonex.confluence.handy.macros.pagestatus.PageStatusHistoryService;
import com.norvonex.confluence.handy.macros.pagestatus.property.PageStatusPropertiesManager;
import com.norvonex.confluence.handy.macros.pagestatus.property.model.PageStatusHistoryChange;
import com.norvonex.confluence.handy.macros.pagestatus.property.model.PageStatusHistoryProperty;
import com.norvonex.confluence.handy.macros.rest.entity.UserRestEntity;
import com.norvonex.confluence.handy.macros.rest.pagestatus.entity.history.PageStatusHistoryRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusRestEntity;
import com.norvonex.confluence.handy.macros.rest.view.ViewRestEntityUtil;
import com.norvonex.confluence.handy.macros.user.UserResourceService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * All five final fields are injected through the constructor Lombok generates for them.
 */
@Component
@RequiredArgsConstructor
public class DefaultPageStatusHistoryService implements PageStatusHistoryService {
    private final PageStatusPropertiesManager propertiesManager;
    private final StatusManager statusManager;
    private final StatusSetManager statusSetManager;
    private final UserResourceService userResourceService;
    private final HandyDateFormatter handyDateFormatter;

    @Override
    public List<PageStatusHistoryRestEntity> getPageStatusHistoryRestEntities(long contentId) {
        Optional<PageStatusHistoryProperty> pageStatusHistoryProperty = propertiesManager.getPageStatusHistoryProperty(contentId);
        if (!pageStatusHistoryProperty.isPresent()) {
            return Collections.emptyList();
        }
        PageStatusHistoryProperty historyProperty = pageStatusHistoryProperty.get();
        // The formatter is fetched once per call and shared by every change in the list.
        DateFormatter dateFormatter = handyDateFormatter.getDateFormatter();

        // These maps live only for this call, so a status edited between requests is seen on the
        // next request.
        Map<Integer, StatusDto> statusById = new HashMap<>();
        Map<Integer, StatusSetDto> statusSetById = new HashMap<>();

        return historyProperty.getChanges().stream()
            .map(historyChange -> getPageStatusHistoryRestEntity(historyChange, statusById, statusSetById, dateFormatter))
            .collect(Collectors.toList());
    }

    private PageStatusHistoryRestEntity getPageStatusHistoryRestEntity(PageStatusHistoryChange historyChange,
                                                                       Map<Integer, StatusDto> statusById,
                                                                       Map<Integer, StatusSetDto> statusSetById,
                                                                       DateFormatter dateFormatter) {
        StatusDto newStatus = getStatusFromMapOrDB(historyChange.getStatusIdAsInt(), statusById);
        // When the change has no previous status id, the old status, its width and its entity all
        // stay null in the result.
        Optional<StatusDto> oldStatus = historyChange.getPreviousStatusId()
            .map(statusId -> getStatusFromMapOrDB(statusId, statusById));

        Integer newStatusWidth = getStatusWidth(newStatus, statusSetById);
        Integer oldStatusWidth = oldStatus
            .map(status -> getStatusWidth(status, statusSetById))
            .orElse(null);

        StatusRestEntity newStatusRestEntity = ViewRestEntityUtil.toStatusRestEntity(newStatus);
        StatusRestEntity oldStatusRestEntity = oldStatus
            .map(ViewRestEntityUtil::toStatusRestEntity)
            .orElse(null);

        UserRestEntity userRestEntity = userResourceService.getUserRestEntity(historyChange.getAuthorUserKey());

        String modificationDateFormatted = dateFormatter.formatDateTime(historyChange.getModificationDate());

        return PageStatusHistoryRestEntity.builder()
            .newStatus(newStatusRestEntity)
            .newStatusWidth(newStatusWidth)
            .oldStatus(oldStatusRestEntity)
            .oldStatusWidth(oldStatusWidth)
            .user(userRestEntity)
            .date(modificationDateFormatted)
            .build();
    }

    /**
     * The width comes from the status's set; null is returned when the set id is zero or negative
     * or when the set cannot be found.
     */
    private Integer getStatusWidth(StatusDto status, Map<Integer, StatusSetDto> statusSetById) {
        int statusSetId = status.getStatusSetId();
        // A status without a status set has no width.
        if (statusSetId <= 0) {
            return null;
        }
        return Optional.ofNullable(getStatusSetFromMapOrDB(statusSetId, statusSetById))
            .map(StatusSetDto::getWidth)
            .orElse(null);
    }

    private StatusDto getStatusFromMapOrDB(int statusId, Map<Integer, StatusDto> statusById) {
        // A missing status is stored in the map as UNKNOWN_STATUS, so a deleted id is queried once
        // and still renders; for example, three changes naming status 7 make a single getStatus
        // call.
        return statusById.computeIfAbsent(statusId, id -> statusManager.getStatus(id).orElse(StatusDto.UNKNOWN_STATUS));
    }

    private StatusSetDto getStatusSetFromMapOrDB(int statusSetId, Map<Integer, StatusSetDto> statusSetById) {
        // When the lookup yields null, computeIfAbsent stores nothing, so a missing set is queried
        // again each time it appears.
        return statusSetById.computeIfAbsent(statusSetId, id -> statusSetManager.getStatusSetById(id).orElse(null));
    }
}
