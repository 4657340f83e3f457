/*
 * Keeps a map from earlier status macro ids to the id that now stands for them, stored as OLD_ID,
 * CURRENT_ID and PAGE_ID rows. createNewMapping first repoints every row of the page that still
 * names the replaced id as current, then records the replaced id itself, so a lookup by any
 * earlier id reaches the newest id in one step. Lookups read only the column they need and return
 * an Optional or a list of ids.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusMacroIdMapDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroIdMapEntity;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

import static java.lang.String.format;

@Component
public class DefaultStatusMacroIdMapDao implements StatusMacroIdMapDao {

    private final ActiveObjects ao;

    public DefaultStatusMacroIdMapDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<Integer> getLastStatusMacroIdByOldId(int oldStatusMacroId) {
        // Of all mappings for the old id, picks the one with the highest CURRENT_ID.
        return getCurrentIdByOldId(oldStatusMacroId, "DESC");
    }

    @Override
    public Optional<Integer> getFirstStatusMacroIdByOldId(int oldStatusMacroId) {
        // Of all mappings for the old id, picks the one with the lowest CURRENT_ID.
        return getCurrentIdByOldId(oldStatusMacroId, "ASC");
    }

    @Override
    public Optional<Integer> getStatusMacroIdByOldIdAndConfluencePageId(int oldStatusMacroId, long confluencePageId) {
        String whereClause = format("%s = ? AND %s = ?", "OLD_ID", "PAGE_ID");
        // Limited to one row; only CURRENT_ID is selected because it is the only field read back.
        Query query = Query.select("CURRENT_ID").where(whereClause, oldStatusMacroId, confluencePageId).limit(1);

        return Stream.of(ao.find(StatusMacroIdMapEntity.class, query))
                .findFirst()
                .map(StatusMacroIdMapEntity::getCurrentId);
    }

    @Override
    public List<Integer> getOldStatusMacroIds(int currentStatusMacroId, long confluencePageId) {
        String whereClause = format("%s = ? AND %s = ?", "CURRENT_ID", "PAGE_ID");
        // Lists every earlier id whose mapping on this page points at the current id, for example
        // [3, 5] when both were replaced by 8; the list is empty if there are none.
        Query query = Query.select("OLD_ID").where(whereClause, currentStatusMacroId, confluencePageId);
        return Stream.of(ao.find(StatusMacroIdMapEntity.class, query))
                .map(StatusMacroIdMapEntity::getOldId)
                .collect(Collectors.toList());
    }

    @Override
    public void createNewMapping(int newStatusMacroId,
                                 int currentStatusMacroId,
                                 @Nullable Long confluencePageId) {
        // Example: with a row 3 → 5 on the page, createNewMapping(8, 5, page) turns it into 3 → 8
        // and then adds 5 → 8, so 3 and 5 both resolve straight to 8.
        updateCurrentIdForStatusMacroIdMapEntity(newStatusMacroId, currentStatusMacroId, confluencePageId);
        createStatusMacroIdMapEntity(newStatusMacroId, currentStatusMacroId, confluencePageId);
    }

    private void updateCurrentIdForStatusMacroIdMapEntity(int newStatusMacroId,
                                                          int currentStatusMacroId,
                                                          @Nullable Long confluencePageId) {
        String whereClause = format("%s = ? AND %s = ?", "CURRENT_ID", "PAGE_ID");
        // Selects only CURRENT_ID, the one field this update changes before saving.
        Query query = Query.select("CURRENT_ID").where(whereClause, currentStatusMacroId, confluencePageId);
        Stream.of(ao.find(StatusMacroIdMapEntity.class, query)).forEach(statusMacroIdMapEntity -> {
            statusMacroIdMapEntity.setCurrentId(newStatusMacroId);

            statusMacroIdMapEntity.save();
        });
    }

    private void createStatusMacroIdMapEntity(int newStatusMacroId,
                                              int currentStatusMacroId,
                                              @Nullable Long confluencePageId) {
        ao.create(StatusMacroIdMapEntity.class,
                new DBParam("CURRENT_ID", newStatusMacroId),
                new DBParam("OLD_ID", currentStatusMacroId),
                new DBParam("PAGE_ID", confluencePageId)
        );
    }

    private Optional<Integer> getCurrentIdByOldId(int oldStatusMacroId, String order) {
        String whereClause = format("%s = ?", "OLD_ID");
        // The order string is inserted as is after CURRENT_ID, so callers pass ASC or DESC to
        // choose the lowest or the highest current id.
        String orderClause = format("%s %s", "CURRENT_ID", order);
        Query query = Query.select("CURRENT_ID")
                .where(whereClause, oldStatusMacroId)
                .order(orderClause)
                .limit(1);

        return Stream.of(ao.find(StatusMacroIdMapEntity.class, query))
                .findFirst()
                .map(StatusMacroIdMapEntity::getCurrentId);
    }
}
