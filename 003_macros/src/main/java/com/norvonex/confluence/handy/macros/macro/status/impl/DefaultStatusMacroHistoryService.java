/*
 * Turns a status macro's recorded changes into REST entities for display, each with the old
 * status, the new status, the author and a formatted date. It loads the last fifteen changes from
 * the history manager, resolves the status and status set ids of each change into DTOs, then
 * builds one REST entity per change in the order returned. Status and status set lookups are
 * memoised in maps created for each call, so an id that appears in several changes is loaded once.
 * A status id that no longer resolves is shown as the unknown status, and the new side is left
 * null when a change has no new status and set.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroHistoryManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroHistoryService;
import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroChangeData;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroChangeDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.manager.HandyDateFormatter;
import com.norvonex.confluence.handy.macros.rest.entity.UserRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.history.StatusHistoryChangeRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.history.StatusHistoryRestEntity;
import com.norvonex.confluence.handy.macros.user.UserResourceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultStatusMacroHistoryService implements StatusMacroHistoryService {

    private final StatusManager statusManager;
    private final StatusSetManager statusSetManager;
    private final HandyDateFormatter handyDateFormatter;
    private final UserResourceService userResourceService;
    private final StatusMacroHistoryManager statusMacroHistoryManager;

    @Autowired
    public DefaultStatusMacroHistoryService(StatusManager statusManager,
                                            StatusSetManager statusSetManager,
                                            HandyDateFormatter handyDateFormatter,
                                            UserResourceService userResourceService,
                                            StatusMacroHistoryManager statusMacroHistoryManager) {
        this.statusManager = statusManager;
        this.statusSetManager = statusSetManager;
        this.handyDateFormatter = handyDateFormatter;
        this.userResourceService = userResourceService;
        this.statusMacroHistoryManager = statusMacroHistoryManager;
    }

    @Override
    public List<StatusHistoryChangeRestEntity> getStatusHistoryChangeRestEntities(ConfluenceUser user,
                                                                                  StatusMacroDto statusMacro) {
        // One date formatter is fetched per call and reused for every change.
        DateFormatter dateFormatter = handyDateFormatter.getDateFormatter();
        List<StatusHistoryChangeRestEntity> restEntities = new ArrayList<>(20);

        List<StatusMacroChangeData> statusMacroChangesData = getStatusMacroChangesData(statusMacro.getId());
        statusMacroChangesData.forEach(data -> {
            StatusMacroChangeDto change = data.getMacroChange();
            StatusHistoryRestEntity oldStatusRestEntity = getOldStatusHistoryRestEntity(data, change);

            StatusDto newStatus = data.getNewStatus();
            StatusSetDto newStatusSet = data.getNewStatusSet();
            // The new side is built only when both new status and new status set were resolved;
            // otherwise the entity carries null for it.
            StatusHistoryRestEntity newStatusRestEntity = Objects.nonNull(newStatus) && Objects.nonNull(newStatusSet) ?
                    getNewStatusHistoryRestEntity(change, newStatus, newStatusSet) : null;

            // The author is resolved from the stored user key, which may be empty when the change
            // was recorded without an author.
            UserRestEntity userRestEntity = userResourceService.getUserRestEntity(change.getAuthorUserKey());
            String modificationDateFormatted = dateFormatter.formatDateTime(change.getModificationDate());

            StatusHistoryChangeRestEntity restEntity = StatusHistoryChangeRestEntity.builder()
                    .oldStatus(oldStatusRestEntity)
                    .newStatus(newStatusRestEntity)
                    .user(userRestEntity)
                    .date(modificationDateFormatted)
                    .build();
            restEntities.add(restEntity);
        });

        return restEntities;
    }

    /**
     * A missing new outline counts as false, and the text colour is chosen for that outline value.
     */
    private StatusHistoryRestEntity getNewStatusHistoryRestEntity(StatusMacroChangeDto change, StatusDto newStatus, StatusSetDto newStatusSet) {
        boolean newOutline = change.getNewOutline().orElse(Boolean.FALSE);
        return new StatusHistoryRestEntity(
                newStatus.getName(),
                newStatus.getBackgroundColor(),
                newStatus.getTextColorWithOutline(newOutline),
                newOutline,
                newStatusSet.getViewType(),
                newStatusSet.getWidth()
        );
    }

    /**
     * The old side is built for every change, since each change always records an old status and
     * status set.
     */
    private StatusHistoryRestEntity getOldStatusHistoryRestEntity(StatusMacroChangeData data, StatusMacroChangeDto change) {
        StatusDto oldStatus = data.getOldStatus();
        StatusSetDto oldStatusSet = data.getOldStatusSet();

        // The old outline flag picks the text colour and is also passed through for display.
        return new StatusHistoryRestEntity(
                oldStatus.getName(),
                oldStatus.getBackgroundColor(),
                oldStatus.getTextColorWithOutline(change.isOldOutline()),
                change.isOldOutline(),
                oldStatusSet.getViewType(),
                oldStatusSet.getWidth()
        );
    }

    /**
     * The two maps live only for this call, so a status renamed between calls is picked up next
     * time.
     */
    private List<StatusMacroChangeData> getStatusMacroChangesData(int macroId) {
        Map<Integer, StatusDto> statusById = new HashMap<>();
        Map<Integer, StatusSetDto> statusSetById = new HashMap<>();

        List<StatusMacroChangeData> statusMacroChangesData = new ArrayList<>(20);
        statusMacroHistoryManager.getLastFifteenStatusMacroChanges(macroId)
                .forEach(change -> {
                    // Each change's old status and set are resolved whether or not the change has
                    // a new side.
                    StatusDto oldStatus = getStatusFromMapOrDB(change.extractOldStatusId(), statusById);
                    StatusSetDto oldStatusSet = getStatusSetFromMapOrDB(change.getOldStatusSetId(), statusSetById);
                    StatusDto newStatus = null;
                    StatusSetDto newStatusSet = null;
                    // The new side is resolved only when both new ids are present; otherwise both
                    // stay null.
                    if (change.isPresentNewStatusAndSet()) {
                        // Math.toIntExact throws ArithmeticException if the stored status id does
                        // not fit in an int.
                        int newStatusId = Math.toIntExact(change.getNewStatusId().get());
                        newStatus = getStatusFromMapOrDB(newStatusId, statusById);
                        int newStatusSetId = change.getNewStatusSetId().get();
                        newStatusSet = getStatusSetFromMapOrDB(newStatusSetId, statusSetById);
                    }
                    // Bundles the change with its resolved DTOs, which the REST builder above
                    // reads back.
                    StatusMacroChangeData changeData = StatusMacroChangeData.builder()
                            .macroChange(change)
                            .oldStatus(oldStatus)
                            .oldStatusSet(oldStatusSet)
                            .newStatus(newStatus)
                            .newStatusSet(newStatusSet)
                            .build();
                    statusMacroChangesData.add(changeData);
                });
        return statusMacroChangesData;
    }

    /**
     * Returns the cached DTO when the id was seen before in this call, e.g. ids 3, 7, 3 cause two
     * status lookups.
     */
    private StatusDto getStatusFromMapOrDB(int statusId, Map<Integer, StatusDto> statusById) {
        if (statusById.containsKey(statusId)) {
            return statusById.get(statusId);
        }
        // A status missing from storage is cached as the unknown status too, so it is not looked
        // up again.
        StatusDto statusDto = statusManager.getStatus(statusId).orElse(StatusDto.UNKNOWN_STATUS);
        statusById.put(statusId, statusDto);
        return statusDto;
    }

    private StatusSetDto getStatusSetFromMapOrDB(int statusSetId, Map<Integer, StatusSetDto> statusSetById) {
        if (statusSetById.containsKey(statusSetId)) {
            return statusSetById.get(statusSetId);
        }
        // The loaded set is cached under its id so later changes with the same set id skip the
        // lookup.
        StatusSetDto statusSetDto = statusSetManager.getStatusSetById(statusSetId).get();
        statusSetById.put(statusSetId, statusSetDto);
        return statusSetDto;
    }
}
