/*
 * Stores and reads the statuses of a status set through ActiveObjects, where each status row
 * carries its set id, name, colours and a PRIORITY that fixes its position. Reads that list
 * statuses sort them by PRIORITY ascending, so the order callers see depends on the values that
 * sortStatusEntities writes. Updates load an entity, change its fields and save it, while deletes
 * run as SQL conditions on ID or STATUS_SET_ID.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

import static com.norvonex.confluence.handy.macros.util.AOUtil.getPlaceholderWithQuestionMarks;
import static java.lang.String.format;
import static java.util.Arrays.asList;

@Component
public class DefaultStatusDao implements StatusDao {

    private final ActiveObjects ao;

    public DefaultStatusDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<StatusEntity> getStatusEntity(int statusId) {
        // Optional.ofNullable turns a null result from the lookup into an empty Optional instead
        // of handing null to the caller.
        return Optional.ofNullable(ao.get(StatusEntity.class, statusId));
    }

    @Override
    public List<StatusEntity> getStatusEntitiesBySetId(int statusSetId) {
        String whereClause = format("%s = ?", "STATUS_SET_ID");
        String order = format("%s ASC", "PRIORITY");
        // Lowest PRIORITY comes first, so a set whose statuses have priorities 2, 0, 1 comes back
        // in the order 0, 1, 2.
        Query query = Query.select().where(whereClause, statusSetId).order(order);
        return asList(ao.find(StatusEntity.class, query));
    }

    @Override
    public StatusEntity createStatusEntity(int statusSetId,
                                           String name,
                                           String backgroundColor,
                                           String textColor,
                                           int priority) {
        return ao.create(StatusEntity.class,
                new DBParam("STATUS_SET_ID", statusSetId),
                new DBParam("NAME", name),
                new DBParam("BG_COLOR", backgroundColor),
                new DBParam("TEXT_COLOR", textColor),
                new DBParam("PRIORITY", priority)
        );
    }

    @Override
    public void removeStatusEntity(int statusId) {
        // Removes only the row with this primary key; the other statuses of the set keep their
        // priorities, so gaps can appear in the sequence.
        ao.deleteWithSQL(StatusEntity.class, "ID = ?", statusId);
    }

    @Override
    public Optional<StatusEntity> getAndUpdateStatusEntity(int statusId, String name, String backgroundColor, String textColor) {
        // Only the name and colours change; PRIORITY and the set id stay as they were, and a
        // missing id yields an empty Optional with nothing written.
        return getStatusEntity(statusId).map(statusEntity -> {
            statusEntity.setName(name);
            statusEntity.setBackgroundColor(backgroundColor);
            statusEntity.setTextColor(textColor);

            statusEntity.save();

            return statusEntity;
        });
    }

    @Override
    public void sortStatusEntities(int statusSetId, List<Integer> orderedStatusIds) {
        // The lookup keeps only ids that belong to this set, so ids of other sets in the list are
        // left untouched.
        getStatusEntityByIdsAndStatusSetId(statusSetId, orderedStatusIds).forEach(statusEntity -> {
            // The new priority is the id's index in the caller's list: for [7, 3, 9], status 3
            // gets 1. Statuses of the set that are not in the list keep their old priority, and a
            // repeated id takes the index of its first occurrence.
            int priority = orderedStatusIds.indexOf(statusEntity.getID());

            statusEntity.setPriority(priority);

            statusEntity.save();
        });
    }

    @Override
    public int countStatusesBySetId(int statusSetId) {
        String whereClause = format("%s = ?", "STATUS_SET_ID");
        Query query = Query.select().where(whereClause, statusSetId);
        return ao.count(StatusEntity.class, query);
    }

    @Override
    public Optional<StatusEntity> getFirstAvailableStatusEntityFromSets(List<Integer> statusSetIds) {
        String placeholder = getPlaceholderWithQuestionMarks(statusSetIds);
        String whereClause = format("%s IN (%s)", "STATUS_SET_ID", placeholder);
        String order = format("%s ASC", "PRIORITY");
        Query query = Query.select()
                .from(StatusEntity.class)
                .where(whereClause, statusSetIds.toArray())
                .order(order)
                .limit(1);
        // Across all given sets, the single status with the lowest PRIORITY wins; with a limit of
        // one, the database settles ties.
        return Stream.of(ao.find(StatusEntity.class, query)).findFirst();
    }

    @Override
    public void removeStatusEntitiesBySetId(int statusSetId) {
        ao.deleteWithSQL(StatusEntity.class, "STATUS_SET_ID = ?", statusSetId);
    }

    private List<StatusEntity> getStatusEntityByIdsAndStatusSetId(int statusSetId, Collection<Integer> statusIds) {
        String placeholder = getPlaceholderWithQuestionMarks(statusIds);
        String whereClause = format("ID IN (%s) AND %s = ?", placeholder, "STATUS_SET_ID");
        // Parameters follow the order of the question marks in the where clause: the ids fill the
        // IN list first, then the set id fills the last one.
        List<Object> whereParams = new ArrayList<>(statusIds);
        whereParams.add(statusSetId);
        Query query = Query.select().from(StatusEntity.class).where(whereClause, whereParams.toArray());

        return asList(ao.find(StatusEntity.class, query));
    }
}
