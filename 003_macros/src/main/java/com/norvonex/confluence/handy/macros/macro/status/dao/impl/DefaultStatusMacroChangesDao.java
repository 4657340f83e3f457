/*
 * Keeps the change history of a status macro, where each row records a macro id, the old and new
 * status set, status and outline flag, a user key and a DATE timestamp. Reads return the newest
 * changes first by sorting on DATE descending. updateStatusMacroId moves existing rows to another
 * macro id so that history can follow a macro whose id has changed.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusMacroChangesDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroChangeEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

import static com.norvonex.confluence.handy.macros.util.AOUtil.getPlaceholderWithQuestionMarks;
import static java.lang.String.format;
import static java.util.Arrays.asList;

@Component
public class DefaultStatusMacroChangesDao implements StatusMacroChangesDao {

    private final ActiveObjects ao;

    public DefaultStatusMacroChangesDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<StatusMacroChangeEntity> getLastStatusMacroChangeEntity(int statusMacroId) {
        // Ordering by DATE descending with a limit of one yields the single most recent change, or
        // an empty Optional when the macro has none.
        Query query = Query.select()
                .where("MACRO_ID = ?", statusMacroId)
                .limit(1)
                .order("DATE DESC");
        return Arrays.stream(ao.find(StatusMacroChangeEntity.class, query)).findFirst();
    }

    @Override
    public List<StatusMacroChangeEntity> getLastFifteenStatusMacroChangeEntities(int statusMacroId) {
        // Returns up to fifteen of the newest changes, newest first; fewer rows come back when the
        // macro has less history.
        Query query = Query.select()
                .where("MACRO_ID = ?", statusMacroId)
                .limit(15)
                .order("DATE DESC");
        return asList(ao.find(StatusMacroChangeEntity.class, query));
    }

    @Override
    public void createStatusMacroChangeEntity(int statusMacroId,
                                              int oldStatusSetId,
                                              long oldStatusId,
                                              @Nullable Boolean oldOutline,
                                              @Nullable Integer newStatusSetId,
                                              @Nullable Long newStatusId,
                                              @Nullable Boolean newOutline,
                                              String confluenceUserKey,
                                              long timestamp) {
        // The status set ids go into the OLD_CATEGORY and NEW_CATEGORY columns; the new values and
        // the old outline may be null, while the old set and status are primitives and always
        // carry a value.
        ao.create(StatusMacroChangeEntity.class,
                new DBParam("MACRO_ID", statusMacroId),
                new DBParam("OLD_CATEGORY", oldStatusSetId),
                new DBParam("OLD_STATUS", oldStatusId),
                new DBParam("OLD_OUTLINE", oldOutline),
                new DBParam("NEW_CATEGORY", newStatusSetId),
                new DBParam("NEW_STATUS", newStatusId),
                new DBParam("NEW_OUTLINE", newOutline),
                new DBParam("USER_KEY", confluenceUserKey),
                new DBParam("DATE", timestamp)
        );
    }

    @Override
    public void deleteStatusMacroChangeEntity(int statusMacroChangeId) {
        ao.deleteWithSQL(StatusMacroChangeEntity.class, "ID = ?", statusMacroChangeId);
    }

    @Override
    public void updateStatusMacroId(List<Integer> statusMacroChangeIds, int statusMacroId) {
        // Returning early avoids building an IN clause with no values when there is nothing to
        // reassign.
        if (statusMacroChangeIds.isEmpty()) {
            return;
        }

        String placeholder = getPlaceholderWithQuestionMarks(statusMacroChangeIds);
        String whereClause = format("%s IN (%s)", "ID", placeholder);
        // Each id binds one placeholder of the IN list, and ID ASC makes the rows save in
        // ascending id order.
        Query query = Query.select().from(StatusMacroChangeEntity.class).where(whereClause, statusMacroChangeIds.toArray()).order("ID ASC");
        Arrays.stream(ao.find(StatusMacroChangeEntity.class, query)).forEach(historyEntity -> {
            // Only the macro id changes; the date, user and old and new values of each change stay
            // as recorded.
            historyEntity.setStatusMacroId(statusMacroId);

            historyEntity.save();
        });
    }
}
