/*
 * Immutable value with four per-table row counts and the chunk size, exposed through getters only;
 * it is built once per export and sent alongside the data chunks.
 */
package com.norvonex.confluence.handy.macros.migration.dto;

/**
 * Row counts of the exported tables and the chunk size they are sent in.
 */
public class MigrationDataStatistics {
    private final int macroMaps;
    private final int statusSets;
    private final int statuses;
    private final int macros;
    /**
     * Rows per chunk; the tables are split by this size, while the four counts give the totals to
     * expect.
     */
    private final int chunkSize;

    public MigrationDataStatistics(int macroMaps, int statusSets, int statuses, int macros, int chunkSize) {
        this.macroMaps = macroMaps;
        this.statusSets = statusSets;
        this.statuses = statuses;
        this.macros = macros;
        this.chunkSize = chunkSize;
    }

    public int getMacroMaps() {
        return macroMaps;
    }

    public int getStatusSets() {
        return statusSets;
    }

    public int getStatuses() {
        return statuses;
    }

    public int getMacros() {
        return macros;
    }

    public int getChunkSize() {
        return chunkSize;
    }
}
