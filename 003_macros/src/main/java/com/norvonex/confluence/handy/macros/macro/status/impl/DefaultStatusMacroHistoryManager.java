/*
 * Stores and reads the change history of status macros, keeping at most fifteen recorded changes
 * per macro. Reads load change entities through the changes DAO and convert each one to a DTO.
 * Recording a change runs in a transaction: it loads the current macro entity, fetches its recent
 * changes first, creates a new change row only if status set, status or outline differ, prunes the
 * fetched batch when it is full, and moves the remaining history onto a new macro id when the id
 * changes. If the current macro entity does not exist, nothing is written.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroHistoryManager;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusMacroChangesDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusMacroDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroChangeEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroEntity;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroChangeDto;
import com.norvonex.confluence.handy.macros.util.UserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.Entity;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DefaultStatusMacroHistoryManager implements StatusMacroHistoryManager {

    private final StatusMacroDao statusMacroDao;
    private final TransactionTemplate transactionTemplate;
    private final StatusMacroChangesDao statusMacroChangesDao;

    public DefaultStatusMacroHistoryManager(StatusMacroDao statusMacroDao,
                                            TransactionTemplate transactionTemplate,
                                            StatusMacroChangesDao statusMacroChangesDao) {
        this.statusMacroDao = statusMacroDao;
        this.transactionTemplate = transactionTemplate;
        this.statusMacroChangesDao = statusMacroChangesDao;
    }

    @Override
    public StatusMacroChangeDto getLastStatusMacroChange(int statusMacroId) {
        // Throws a RuntimeException naming the id when the macro has no recorded change.
        return statusMacroChangesDao.getLastStatusMacroChangeEntity(statusMacroId)
                .map(this::toStatusMacroHistory)
                .orElseThrow(() -> new RuntimeException(String.format("Cannot find StatusMacroHistory with id = %d", statusMacroId)));
    }

    @Override
    public List<StatusMacroChangeDto> getLastFifteenStatusMacroChanges(int statusMacroId) {
        return statusMacroChangesDao.getLastFifteenStatusMacroChangeEntities(statusMacroId)
                .stream()
                .map(this::toStatusMacroHistory)
                .collect(Collectors.toList());
    }

    @Override
    public void createStatusMacroChange(int currentStatusMacroId,
                                        int newStatusMacroId,
                                        @Nullable Integer newStatusSetId,
                                        @Nullable Long newStatusId,
                                        @Nullable Boolean newOutline,
                                        @Nullable ConfluenceUser author) {
        log.debug("currentStatusMacroId = {}, newStatusMacroId = {}, newStatusSetId = {}, newStatusId = {}, newOutline = {}, author = {}.",
                currentStatusMacroId, newStatusMacroId, newStatusSetId, newStatusId, newOutline, author);
        // A null author or a user without a key is stored as an empty user key.
        String confluenceUserKey = UserUtil.getConfluenceUserKey(author).orElse("");
        // The lookup, creation, deletion and id move run in one transaction so the history stays
        // consistent if any step fails.
        transactionTemplate.execute(() -> {
            statusMacroDao.getStatusMacroEntity(currentStatusMacroId)
                    .ifPresent(statusMacroEntity -> removeOldOneAndCreateNewStatusMacroChangeEntity(statusMacroEntity,
                            newStatusMacroId,
                            newStatusSetId,
                            newStatusId,
                            newOutline,
                            confluenceUserKey));
            // The transaction callback needs a return value; there is nothing to return.
            return null;
        });
    }

    private void removeOldOneAndCreateNewStatusMacroChangeEntity(StatusMacroEntity statusMacroEntity,
                                                                 int newStatusMacroId,
                                                                 @Nullable Integer newStatusSetId,
                                                                 @Nullable Long newStatusId,
                                                                 @Nullable Boolean newOutline,
                                                                 String confluenceUserKey) {
        // The old values are read before any write so the new change row records the state being
        // replaced.
        int oldStatusMacroId = statusMacroEntity.getID();
        int oldStatusSetId = statusMacroEntity.getStatusSetId();
        long oldStatusId = statusMacroEntity.getStatusId();
        boolean oldOutline = statusMacroEntity.getOutline();

        List<StatusMacroChangeEntity> changeEntities = new ArrayList<>(20);
        // The batch is fetched before the new change is created, so it holds only earlier changes
        // and excludes the row created below.
        changeEntities.addAll(statusMacroChangesDao.getLastFifteenStatusMacroChangeEntities(oldStatusMacroId));
        // don't create new changes if it's the same
        if (!(Objects.equals(oldStatusSetId, newStatusSetId) && Objects.equals(oldStatusId, newStatusId) && Objects.equals(oldOutline, newOutline))) {
            // The new row is filed under the new macro id and records both old and new status set,
            // status and outline with the author key and the current time in milliseconds.
            statusMacroChangesDao.createStatusMacroChangeEntity(newStatusMacroId,
                    oldStatusSetId,
                    oldStatusId,
                    oldOutline,
                    newStatusSetId,
                    newStatusId,
                    newOutline,
                    confluenceUserKey,
                    System.currentTimeMillis());
        }
        // Only when fifteen or more earlier changes were fetched is the entry at index 14 deleted
        // and dropped from the batch, so with the new row the count stays at fifteen.
        if (changeEntities.size() >= 15) {
            // Removing it from the list also keeps it out of the id move below.
            StatusMacroChangeEntity entityForDeleting = changeEntities.remove(14);
            int statusMacroHistoryEntityId = entityForDeleting.getID();
            statusMacroChangesDao.deleteStatusMacroChangeEntity(statusMacroHistoryEntityId);
        }
        // When the macro id changes, the fetched earlier changes are reassigned so the history
        // follows the macro; the new row already carries the new id.
        if (newStatusMacroId != oldStatusMacroId) {
            // move the remaining changes over to the new status macro id
            List<Integer> statusMacroChangeIds = changeEntities.stream()
                    .map(Entity::getID)
                    .collect(Collectors.toList());
            statusMacroChangesDao.updateStatusMacroId(statusMacroChangeIds, newStatusMacroId);
        }
    }

    /**
     * Copies every stored column of the change entity into the DTO unchanged.
     */
    private StatusMacroChangeDto toStatusMacroHistory(StatusMacroChangeEntity entity) {
        return StatusMacroChangeDto.builder()
                .id(entity.getID())
                .statusMacroId(entity.getStatusMacroId())
                .oldStatusSetId(entity.getOldStatusSetId())
                .oldStatusId(entity.getOldStatusId())
                .oldOutline(entity.getOldOutline())
                .newStatusSetId(entity.getNewStatusSetId())
                .newStatusId(entity.getNewStatusId())
                .newOutline(entity.getNewOutline())
                .authorUserKey(entity.getAuthorUserKey())
                .modificationTimestamp(entity.getModificationTimestamp())
                .build();
    }
}
