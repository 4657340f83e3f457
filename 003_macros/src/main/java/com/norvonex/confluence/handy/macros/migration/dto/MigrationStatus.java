/*
 * An immutable value holding one status for migration: its id, the id of its owning set, its name,
 * text and background colour hex strings, and a position index. DefaultCloudMigrationDAO builds
 * these from status entities.
 */
package com.norvonex.confluence.handy.macros.migration.dto;

public class MigrationStatus {
    private final int id;
    private final int setId;
    private final String name;
    private final String textColorHex;
    private final String backgroundColorHex;
    /**
     * Filled from the entity's priority, with 0 when it is unset, so 0 can mean either priority 0
     * or no priority.
     */
    private final int positionIndex;

    public MigrationStatus(int id, int setId, String name, String textColorHex, String backgroundColorHex, int positionIndex) {
        this.id = id;
        this.setId = setId;
        this.name = name;
        this.textColorHex = textColorHex;
        this.backgroundColorHex = backgroundColorHex;
        this.positionIndex = positionIndex;
    }

    public int getId() {
        return id;
    }

    public int getSetId() {
        return setId;
    }

    public String getName() {
        return name;
    }

    public String getTextColorHex() {
        return textColorHex;
    }

    public String getBackgroundColorHex() {
        return backgroundColorHex;
    }

    public int getPositionIndex() {
        return positionIndex;
    }
}
