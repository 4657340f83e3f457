/*
 * Immutable id and name of a status set, with getters only; unlike MigrationStatusSetWithUser it
 * carries no owner.
 */
package com.norvonex.confluence.handy.macros.migration.dto;

/**
 * Holds one status set for export.
 */
public class MigrationStatusSet {
    private final int id;
    private final String name;

    public MigrationStatusSet(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
