/*
 * Reads status tables through Active Objects one page at a time and turns each row into a
 * migration DTO. Each reader builds a Query with offset, limit and descending ID order, pulls rows
 * by stream or find, and maps them with a private converter. Each count method uses the same
 * filter as its reader, so totals match what paging returns. A status set owner beginning "user:"
 * becomes a user key, and one beginning "space:" adds the space key to the set name.
 */
package com.norvonex.confluence.handy.macros.migration.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroIdMapEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusSetEntity;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationMacro;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationMacroMap;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationStatus;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationStatusSetWithUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultCloudMigrationDAO implements CloudMigrationDAO {
    private final ActiveObjects ao;

    public DefaultCloudMigrationDAO(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Collection<MigrationMacroMap> getMigrationMacroMaps(int offset, int limit) {
        // The limit also sets the list's initial capacity, so it must not be negative; a negative
        // value makes ArrayList throw IllegalArgumentException before any query runs.
        List<MigrationMacroMap> migrationMacroMaps = new ArrayList<>(limit);
        // Descending ID order with offset keeps pages consistent while rows don't change; for
        // example, offset 100 and limit 50 returns the 101st to 150th rows counting from the
        // highest ID.
        Query query = Query.select("ID, CURRENT_ID, OLD_ID, PAGE_ID")
                .where("PAGE_ID IS NOT NULL")
                .offset(offset).limit(limit)
                .order("ID DESC");
        // Stream hands read-only entities to the callback, and they carry only the selected
        // columns, so a getter added here needs its column added to the select.
        ao.stream(StatusMacroIdMapEntity.class, query, statusMacroIdMapEntity -> {
            long pageId = statusMacroIdMapEntity.getConfluencePageId();
            int currentMacroId = statusMacroIdMapEntity.getCurrentId();
            int oldMacroId = statusMacroIdMapEntity.getOldId();
            migrationMacroMaps.add(new MigrationMacroMap(currentMacroId, oldMacroId, pageId));
        });
        return migrationMacroMaps;
    }

    @Override
    public Collection<MigrationStatusSetWithUser> getMigrationStatusSets(int offset, int limit) {
        List<StatusSetEntity> statusSets = new ArrayList<>(limit);
        // No filter here, which matches countMigrationStatusSets; OWNER must be selected because
        // the converter reads it.
        Query query = Query.select("ID, NAME, OWNER").offset(offset).limit(limit).order("ID DESC");
        // Entities are gathered first and converted only after streaming ends.
        ao.stream(StatusSetEntity.class, query, statusSet -> statusSets.add(statusSet));
        return statusSets.stream()
                .map(this::toMigrationStatusSet)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<MigrationStatus> getMigrationStatuses(int offset, int limit) {
        // Select with no column list loads whole entities, and find is used instead of stream so
        // the converter can follow getStatusSet to the owning set.
        Query query = Query.select().offset(offset).limit(limit).order("ID DESC");
        return Stream.of(ao.find(StatusEntity.class, query))
                .map(this::toMigrationStatus)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<MigrationMacro> getMigrationMacros(int offset, int limit) {
        List<StatusMacroEntity> statusMacroEntities = new ArrayList<>(limit);
        // Rows without a page or a status are excluded, the same filter countMigrationMacros
        // applies.
        Query query = Query.select("ID, PAGE_ID, CATEGORY, STATUS, LABELLED, PREFIX")
                .where("PAGE_ID IS NOT NULL AND STATUS IS NOT NULL")
                .offset(offset).limit(limit)
                .order("ID DESC");
        ao.stream(StatusMacroEntity.class, query, statusMacroEntity -> statusMacroEntities.add(statusMacroEntity));
        return statusMacroEntities.stream()
                .map(this::toMigrationMacro)
                .collect(Collectors.toList());
    }

    @Override
    public int countMigrationMacros() {
        // Must stay in step with the where clause in getMigrationMacros, or the total will not
        // match the pages.
        Query query = Query.select("ID")
                .where("PAGE_ID IS NOT NULL AND STATUS IS NOT NULL");
        return ao.count(StatusMacroEntity.class, query);
    }

    @Override
    public int countMigrationMacrosMaps() {
        Query query = Query.select("ID").where("PAGE_ID IS NOT NULL");
        return ao.count(StatusMacroIdMapEntity.class, query);
    }

    @Override
    public int countMigrationStatuses() {
        // Unfiltered, like getMigrationStatuses.
        return ao.count(StatusEntity.class, Query.select("ID"));
    }

    @Override
    public int countMigrationStatusSets() {
        return ao.count(StatusSetEntity.class, Query.select("ID"));
    }

    /**
     * Expects a non-null owner; a null name becomes "". For example, owner "user:abc" gives a set
     * carrying user key "abc", "space:DOC" with name "Tasks" gives name "Tasks space(DOC)", and
     * any other owner keeps the name and carries no user.
     */
    private MigrationStatusSetWithUser toMigrationStatusSet(StatusSetEntity statusSetEntity) {
        String owner = statusSetEntity.getOwner();
        String setName = Objects.isNull(statusSetEntity.getName()) ? "" : statusSetEntity.getName();
        if (owner.startsWith("user:")) {
            // Replace removes every occurrence of "user:", not only the leading one.
            String userKey = owner.replace("user:", "");
            return new MigrationStatusSetWithUser(statusSetEntity.getID(), setName, userKey);
        } else if (owner.startsWith("space:")) {
            setName = getMigrationSpaceSetName(setName, owner);
        }
        return new MigrationStatusSetWithUser(statusSetEntity.getID(), setName);
    }

    /**
     * A null priority becomes position 0; the status must belong to a set, since its set ID is
     * read directly.
     */
    private MigrationStatus toMigrationStatus(StatusEntity statusEntity) {
        return new MigrationStatus(
                statusEntity.getID(),
                statusEntity.getStatusSet().getID(),
                statusEntity.getName(),
                statusEntity.getTextColor(),
                statusEntity.getBackgroundColor(),
                Optional.ofNullable(statusEntity.getPriority()).orElse(0)
        );
    }

    /**
     * A null labelled flag becomes false, while the label prefix is passed on as is and may be
     * null.
     */
    private MigrationMacro toMigrationMacro(StatusMacroEntity statusMacroEntity) {
        return new MigrationMacro(
                statusMacroEntity.getID(),
                statusMacroEntity.getStatusSetId(),
                statusMacroEntity.getStatusId(),
                statusMacroEntity.getConfluencePageId(),
                Optional.ofNullable(statusMacroEntity.getLabelled()).orElse(false),
                statusMacroEntity.getLabelPrefix()
        );
    }

    /**
     * Produces "<name> space(<key>)"; with an empty name the result starts with a space, as in "
     * space(DOC)".
     */
    private String getMigrationSpaceSetName(String setName, String owner) {
        String spaceKey = owner.replace("space:", "");
        return String.format("%s space(%s)", setName, spaceKey);
    }
}
