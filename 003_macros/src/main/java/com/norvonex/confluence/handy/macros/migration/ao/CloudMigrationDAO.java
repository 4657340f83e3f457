/*
 * Declares paged reads and matching totals over the status-macro data: macro id maps, status sets,
 * statuses and macros. A caller can use a count to work out how many offset/limit pages to
 * request.
 */
package com.norvonex.confluence.handy.macros.migration.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationMacro;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationMacroMap;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationStatus;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationStatusSetWithUser;

import java.util.Collection;

/**
 * Active Objects' Transactional annotation runs each call made through the managed proxy in its
 * own transaction.
 */
@Transactional
public interface CloudMigrationDAO {
    Collection<MigrationMacroMap> getMigrationMacroMaps(int offset, int limit);

    Collection<MigrationStatusSetWithUser> getMigrationStatusSets(int offset, int limit);

    Collection<MigrationStatus> getMigrationStatuses(int offset, int limit);

    Collection<MigrationMacro> getMigrationMacros(int offset, int limit);

    int countMigrationMacros();

    int countMigrationMacrosMaps();

    int countMigrationStatuses();

    int countMigrationStatusSets();
}
