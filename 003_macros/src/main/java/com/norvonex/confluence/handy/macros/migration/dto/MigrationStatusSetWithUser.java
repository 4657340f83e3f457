package com.norvonex.confluence.handy.macros.migration.dto;

import java.util.Optional;

/**
 * A status set read for export with the key of the user owning it, for personal sets.
 */
public class MigrationStatusSetWithUser {
    private final int id;
    /**
     * Not final, so the export name with the owner can replace the stored one.
     */
    private String name;
    private final String ownerUserKey;

    public MigrationStatusSetWithUser(int id, String name) {
        // A set with no owning user reads back as an empty Optional.
        this(id, name, null);
    }

    public MigrationStatusSetWithUser(int id, String name, String ownerUserKey) {
        this.id = id;
        this.name = name;
        this.ownerUserKey = ownerUserKey;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Optional<String> getOwnerUserKey() {
        return Optional.ofNullable(ownerUserKey);
    }
}
