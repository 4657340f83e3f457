/*
 * Reads, creates and deletes status sets through ActiveObjects, where each set has a name, an
 * owner string, a parent id, a view type and a width. Sets are found by id or by owner, and the
 * space-owner lookup also binds the owner key in all lower and all upper case.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusSetDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusSetEntity;

import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

import static java.lang.String.format;
import static java.util.Arrays.asList;

@Component
public class DefaultStatusSetDao implements StatusSetDao {

    private final ActiveObjects ao;

    public DefaultStatusSetDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<StatusSetEntity> getStatusSetEntityById(int statusSetId) {
        // An id with no stored set gives an empty Optional rather than null.
        return Optional.ofNullable(ao.get(StatusSetEntity.class, statusSetId));
    }

    @Override
    public List<StatusSetEntity> getStatusSetEntitiesByOwner(String owner) {
        String whereClause = format("%s = ?", "OWNER");
        // Binds OWNER with the value exactly as given; case variants are added only by the
        // space-owner lookup below.
        Query query = Query.select().from(StatusSetEntity.class).where(whereClause, owner);
        return asList(ao.find(StatusSetEntity.class, query));
    }

    @Override
    public List<StatusSetEntity> getStatusSetEntitiesBySpaceOwner(String spaceOwner) {
        String lowerCaseOwner = spaceOwner.toLowerCase();
        String upperCaseOwner = spaceOwner.toUpperCase();
        // The three conditions bind the key as given, lowered and uppered: for "Dev" the values
        // are "Dev", "dev" and "DEV", and a mixed form such as "dEV" is not among them.
        String whereClause = format("%s = ? OR %s = ? OR %s = ?", "OWNER", "OWNER", "OWNER");
        Query query = Query.select().from(StatusSetEntity.class).where(whereClause, spaceOwner, lowerCaseOwner, upperCaseOwner);
        return asList(ao.find(StatusSetEntity.class, query));
    }

    @Override
    public StatusSetEntity createStatusSetEntity(String name, String owner, Integer parentId, Integer viewType, Integer width) {
        return ao.create(StatusSetEntity.class,
                new DBParam("NAME", name),
                new DBParam("OWNER", owner),
                new DBParam("PARENT", parentId),
                new DBParam("VIEW_TYPE", viewType),
                new DBParam("WIDTH", width)
        );
    }

    @Override
    public void removeStatusSetEntityById(int statusSetId) {
        // Deletes only the set row by primary key; statuses that point at its id through
        // STATUS_SET_ID are not touched by this call.
        ao.deleteWithSQL(StatusSetEntity.class, "ID = ?", statusSetId);
    }
}
