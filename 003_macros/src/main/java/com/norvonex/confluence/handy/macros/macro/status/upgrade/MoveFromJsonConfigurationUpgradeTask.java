/*
 * Active Objects upgrade from model version 1 to 2 that moves status sets kept as JSON in
 * StatusesEntity rows into separate set and status tables. Old rows are streamed in ascending ID
 * order. For each row not yet recorded in the set mapping table, a single transaction creates the
 * new set, repoints macro and history references from the old set ID to the new one, then creates
 * one status row per JSON entry and repoints the status references. Old-to-new ID mappings are
 * stored for both sets and statuses, and the set mapping doubles as the marker that lets a rerun
 * skip finished rows.
 */
package com.norvonex.confluence.handy.macros.macro.status.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroChangeEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusSetEntity;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects.OldNewSetMapEntity;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects.OldNewStatusIdMapEntity;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects.StatusesEntity;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dto.Status;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dto.Statuses;
import com.norvonex.confluence.handy.macros.util.JsonSerializer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

@Slf4j
public class MoveFromJsonConfigurationUpgradeTask implements ActiveObjectsUpgradeTask {

    /**
     * Page size for the keyset-paged lookups in migrateStatuses; a page holding exactly this many
     * rows makes the loop query again.
     */
    private static final int LIMIT = 500;

    private final JsonSerializer jsonSerializer;

    public MoveFromJsonConfigurationUpgradeTask(JsonSerializer jsonSerializer) {
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, final ActiveObjects ao) {
        // Logged before the version check, so it appears even when the upgrade is skipped.
        log.warn("STATUSES_CONFIG UPGRADE TASK HAS STARTED");
        if (currentVersion.isSame(ModelVersion.valueOf("1"))) {
            ao.migrate(
                    StatusesEntity.class,
                    StatusMacroEntity.class,
                    StatusMacroChangeEntity.class,
                    StatusSetEntity.class,
                    StatusEntity.class,
                    OldNewSetMapEntity.class,
                    OldNewStatusIdMapEntity.class
            );
            // The statuses count is the total shown in each progress message; the other two counts
            // are only logged.
            final int statusesCount = ao.count(StatusesEntity.class, Query.select());
            final int statusMacroEntityCount = ao.count(StatusMacroEntity.class, Query.select());
            final int statusHistoryEntityCount = ao.count(StatusMacroChangeEntity.class, Query.select());

            log.warn("STATUSES_ENTITY COUNT = {}", statusesCount);
            log.warn("STATUS_MACRO_ENTITY COUNT = {}", statusMacroEntityCount);
            log.warn("STATUS_HISTORY_ENTITY COUNT = {}", statusHistoryEntityCount);

            // An atomic counter because the anonymous callback cannot change a local int. It
            // counts every row read, including rows skipped as already migrated.
            final AtomicInteger migratedAtomic = new AtomicInteger(0);

            // Only the listed columns are loaded, and they cover every getter that migrateSet and
            // migrateStatuses call on the old row.
            ao.stream(StatusesEntity.class,
                    Query.select("ID,VALUE,NAME,OWNER,PARENT,VIEW_TYPE,WIDTH").order("ID ASC"),
                    new EntityStreamCallback<StatusesEntity, Integer>() {
                        @Override
                        public void onRowRead(StatusesEntity entity) {
                            if (!isSetMigrated(ao, entity)) {
                                // One transaction, so the mapping row is never kept without the
                                // statuses and references it marks as migrated.
                                ao.executeInTransaction(() -> {
                                    final StatusSetEntity set = migrateSet(ao, entity);
                                    migrateStatuses(ao, entity, set);
                                    return null;
                                });
                            }
                            final int migrated = migratedAtomic.incrementAndGet();
                            log.warn("Migrated StatusesEntity with ID = {}, current state is: {} of {} migrated.",
                                    entity.getID(), migrated, statusesCount
                            );
                        }
                    }
            );

            log.warn("STATUSES_CONFIG UPGRADE TASK HAS FINISHED");
        }
    }

    /**
     * Copies the old row's set fields into a new set row, whose generated ID may differ from the
     * old one. When the IDs differ, macros whose CATEGORY equals the old ID, and history rows
     * whose OLD_CATEGORY or NEW_CATEGORY equals it, are repointed to the new ID; for example, old
     * ID 7 mapped to new ID 3 moves every reference to 7 over to 3.
     */
    private StatusSetEntity migrateSet(ActiveObjects ao, final StatusesEntity entity) {
        final StatusSetEntity set = ao.create(StatusSetEntity.class,
                new DBParam("NAME", entity.getName()),
                new DBParam("OWNER", entity.getOwner()),
                new DBParam("PARENT", entity.getParent()),
                new DBParam("VIEW_TYPE", entity.getViewType()),
                new DBParam("WIDTH", entity.getWidth())
        );

        // Equal IDs need no rewrite, since the existing references already hold that value.
        if (entity.getID() != set.getID()) {
            StatusMacroEntity[] macroEntities = ao.find(StatusMacroEntity.class,
                    Query.select().where("CATEGORY = ?", entity.getID()));
            for (StatusMacroEntity macroEntity : macroEntities) {
                macroEntity.setStatusSetId(set.getID());
                macroEntity.save();
            }
            StatusMacroChangeEntity[] historyEntities = ao.find(StatusMacroChangeEntity.class,
                    Query.select().where("OLD_CATEGORY = ?", entity.getID()));
            for (StatusMacroChangeEntity historyEntity : historyEntities) {
                historyEntity.setOldStatusSetId(set.getID());
                historyEntity.save();
            }
            historyEntities = ao.find(StatusMacroChangeEntity.class,
                    Query.select().where("NEW_CATEGORY = ?", entity.getID()));
            for (StatusMacroChangeEntity historyEntity : historyEntities) {
                historyEntity.setNewStatusSetId(set.getID());
                historyEntity.save();
            }
        }
        // This mapping row is what isSetMigrated looks for on a rerun.
        ao.create(OldNewSetMapEntity.class,
                new DBParam("OLD_ID", entity.getID()),
                new DBParam("NEW_ID", set.getID())
        );
        return set;
    }

    /**
     * Creates one status row per entry of the deserialized JSON list, with PRIORITY set to the
     * entry's list position (0, 1, 2 …) and an empty TEXT_COLOR when the entry reports no text
     * colour. For each entry it repoints the matching macros and history rows, which it finds by
     * the new set ID together with the entry's old status ID.
     */
    private void migrateStatuses(ActiveObjects ao, final StatusesEntity entity, final StatusSetEntity set) {
        final Statuses statuses = jsonSerializer.deserialize(entity.getValue(), Statuses.class);
        // IDs of rows already rewritten in this call. A row that a later entry's query matches
        // again keeps its first rewrite, so each row is repointed at most once per set.
        final Set<Integer> migratedMacroIds = new HashSet<>();
        final Set<Integer> migratedOldHistoryIds = new HashSet<>();
        final Set<Integer> migratedNewHistoryIds = new HashSet<>();
        int i = 0;
        for (Status status : statuses.getStatuses()) {
            final StatusEntity statusEntity = ao.create(StatusEntity.class,
                    new DBParam("NAME", status.getTitle()),
                    new DBParam("BG_COLOR", status.getBgColour()),
                    new DBParam("TEXT_COLOR", status.getTextColorEmpty() ? "" : status.getRawTextColor()),
                    new DBParam("PRIORITY", i++),
                    new DBParam("STATUS_SET_ID", set.getID())
            );
            StatusMacroEntity[] macroEntities;
            // Keyset paging: each query asks for IDs above the last one seen, in ascending order,
            // and the loop ends on a short page. With 1,200 matching macros the pages hold 500,
            // 500 and 200 rows; with exactly 1,000, a third query returns none.
            int lastId = 0;
            do {
                macroEntities = ao.find(StatusMacroEntity.class,
                        Query.select()
                                .where("CATEGORY = ? AND STATUS = ? AND ID > ?", set.getID(), status.getId(), lastId)
                                .order("ID ASC")
                                .limit(LIMIT));
                for (StatusMacroEntity macroEntity : macroEntities) {
                    lastId = macroEntity.getID();
                    // add returns false for a row this call already rewrote, so that row is
                    // skipped but still advances lastId.
                    if (migratedMacroIds.add(macroEntity.getID())) {
                        macroEntity.setStatusId(statusEntity.getID());
                        macroEntity.save();
                    }
                }
            } while (macroEntities.length == LIMIT);

            StatusMacroChangeEntity[] historyEntities;
            // Reset so history paging starts again from the lowest ID.
            lastId = 0;
            do {
                historyEntities = ao.find(StatusMacroChangeEntity.class,
                        Query.select()
                                .where("OLD_CATEGORY = ? AND OLD_STATUS = ? AND ID > ?", set.getID(), status.getId(), lastId)
                                .order("ID ASC")
                                .limit(LIMIT));
                for (StatusMacroChangeEntity historyEntity : historyEntities) {
                    lastId = historyEntity.getID();
                    if (migratedOldHistoryIds.add(historyEntity.getID())) {
                        historyEntity.setOldStatusId(statusEntity.getID());
                        historyEntity.save();
                    }
                }
            } while (historyEntities.length == LIMIT);


            // Same paging for history rows whose new status is this entry, tracked with its own
            // set of rewritten IDs.
            lastId = 0;
            do {
                historyEntities = ao.find(StatusMacroChangeEntity.class,
                        Query.select()
                                .where("NEW_CATEGORY = ? AND NEW_STATUS = ? AND ID > ?", set.getID(), status.getId(), lastId)
                                .order("ID ASC")
                                .limit(LIMIT));
                for (StatusMacroChangeEntity historyEntity : historyEntities) {
                    lastId = historyEntity.getID();
                    if (migratedNewHistoryIds.add(historyEntity.getID())) {
                        historyEntity.setNewStatusId((long) statusEntity.getID());
                        historyEntity.save();
                    }
                }
            } while (historyEntities.length == LIMIT);

            // Records the old JSON status ID against the new status row's ID.
            ao.create(OldNewStatusIdMapEntity.class,
                    new DBParam("OLD_ID", status.getId()),
                    new DBParam("NEW_ID", statusEntity.getID())
            );
        }
    }

    /**
     * A set counts as migrated once any mapping row carries its old ID.
     */
    private boolean isSetMigrated(ActiveObjects ao, final StatusesEntity entity) {
        final Query oldNewSetMapQuery = Query.select().where("OLD_ID = ?", entity.getID());
        return ao.count(OldNewSetMapEntity.class, oldNewSetMapQuery) > 0;
    }
}
