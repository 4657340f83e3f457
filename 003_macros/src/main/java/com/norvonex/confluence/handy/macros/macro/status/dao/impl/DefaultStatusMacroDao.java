/*
 * Creates and looks up status macro rows, each holding a status set id in CATEGORY, a status id,
 * an outline flag, an optional page id, a labelled flag with a label prefix, and for drafts a
 * draft id. Single-row lookups fetch at most one row and wrap it in an Optional, while page-wide
 * reads push rows through ao.stream into a list. The paged reads take an offset and a limit, so
 * walking all macros of a set means raising the offset by the limit on each call, going from the
 * highest id down.
 */
package com.norvonex.confluence.handy.macros.macro.status.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusMacroDao;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroEntity;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

import static java.lang.String.format;

@Slf4j
@Component
public class DefaultStatusMacroDao implements StatusMacroDao {

    private final ActiveObjects ao;

    public DefaultStatusMacroDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public StatusMacroEntity createStatusMacroEntity(int statusSetId, long statusId, boolean outline, @Nullable Long confluencePageId, boolean labelled, String labelPrefix) {
        // Logs every input at debug level, including a null page id, before the row is written.
        log.debug("statusSetId = {}, statusId = {}, outline = {}, confluencePageId = {}, labelled = {}, labelPrefix = {}.", statusSetId, statusId, outline, confluencePageId, labelled, labelPrefix);
        // This path sets no DRAFT_ID column; the draft variant below is the same insert with that
        // one column added.
        return ao.create(StatusMacroEntity.class,
                new DBParam("CATEGORY", statusSetId),
                new DBParam("STATUS", statusId),
                new DBParam("OUTLINE", outline),
                new DBParam("PAGE_ID", confluencePageId),
                new DBParam("LABELLED", labelled),
                new DBParam("PREFIX", labelPrefix)
        );
    }

    @Override
    public StatusMacroEntity createDraftStatusMacroEntity(int statusSetId, long statusId, boolean outline, @Nullable Long confluencePageId, boolean labelled, String labelPrefix, int draftId) {
        log.debug("statusSetId = {}, statusId = {}, outline = {}, confluencePageId = {}, labelled = {}, labelPrefix = {}, draftId = {}.", statusSetId, statusId, outline, confluencePageId, labelled, labelPrefix, draftId);
        return ao.create(StatusMacroEntity.class,
                new DBParam("CATEGORY", statusSetId),
                new DBParam("STATUS", statusId),
                new DBParam("OUTLINE", outline),
                new DBParam("PAGE_ID", confluencePageId),
                new DBParam("LABELLED", labelled),
                new DBParam("PREFIX", labelPrefix),
                new DBParam("DRAFT_ID", draftId)
        );
    }

    @Override
    public Optional<StatusMacroEntity> getStatusMacroEntity(int statusMacroId) {
        String whereClause = format("%s = ?", "ID");
        // Filters on the primary key with a limit of one, so the Optional is empty when no row has
        // this id.
        Query query = Query.select().where(whereClause, statusMacroId).limit(1);
        return Stream.of(ao.find(StatusMacroEntity.class, query)).findFirst();
    }

    @Override
    public Optional<StatusMacroEntity> getStatusMacroEntity(int statusMacroId, long confluencePageId) {
        String whereClause = format("%s = ? AND %s = ?", "ID", "PAGE_ID");
        // Matches only when the macro sits on the given page; a macro stored with another page id
        // returns empty even though its id exists.
        Query query = Query.select().where(whereClause, statusMacroId, confluencePageId).limit(1);
        return Stream.of(ao.find(StatusMacroEntity.class, query)).findFirst();
    }

    @Override
    public Optional<StatusMacroEntity> getStatusMacroEntityByDraftId(int draftId) {
        // No ORDER BY is given, so when several rows share a draft id, the database decides which
        // one is returned.
        Query query = Query.select().where("DRAFT_ID = ?", draftId).limit(1);
        return Stream.of(ao.find(StatusMacroEntity.class, query)).findFirst();
    }

    @Override
    public Collection<StatusMacroEntity> getStatusMacroEntitiesForPageWithLabel(long confluencePageId) {
        List<StatusMacroEntity> macros = new LinkedList<>();
        // Only these five columns are selected, so entities read here carry just id, set, prefix,
        // labelled flag and status; the LABELLED = TRUE filter drops unlabelled macros on the
        // page.
        Query query = Query.select("ID, CATEGORY, PREFIX, LABELLED, STATUS").where("PAGE_ID = ? AND LABELLED = ?", confluencePageId, Boolean.TRUE);
        // ao.stream hands each row to the callback as it is read, and macros::add collects them in
        // read order.
        ao.stream(StatusMacroEntity.class, query, macros::add);
        return macros;
    }

    @Override
    public Collection<StatusMacroEntity> getStatusMacroEntitiesWhereConfluencePageIdIsNotNull(int statusSetId,
                                                                                              int offset,
                                                                                              int limit) {
        List<StatusMacroEntity> macros = new LinkedList<>();
        // Rows without a page are skipped; with offset 20 and limit 10 this returns the 21st to
        // 30th macros of the set, counting down from the highest ID.
        Query query = Query.select(StatusMacroEntity.ALL)
                .where("CATEGORY = ? AND PAGE_ID IS NOT NULL", statusSetId)
                .offset(offset)
                .limit(limit)
                .order("ID DESC");
        ao.stream(StatusMacroEntity.class, query, macros::add);
        return macros;
    }

    @Override
    public Collection<StatusMacroEntity> getStatusMacroEntitiesWhereConfluencePageIdIsNotNull(int statusSetId,
                                                                                              int statusId,
                                                                                              int offset,
                                                                                              int limit) {
        List<StatusMacroEntity> macros = new LinkedList<>();
        // Uses the same paging as the overload above, narrowed to macros that currently show one
        // status of the set.
        Query query = Query.select(StatusMacroEntity.ALL)
                .where("CATEGORY = ? AND STATUS = ? AND PAGE_ID IS NOT NULL", statusSetId, statusId)
                .offset(offset)
                .limit(limit)
                .order("ID DESC");
        ao.stream(StatusMacroEntity.class, query, macros::add);
        return macros;
    }
}
