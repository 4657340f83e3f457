/*
 * Keeps per-module statistics for one course module, named by id, title and type, and counts
 * attempts so that the inherited average duration is based on that count.
 */
package com.norvonex.confluence.quiz.entity.course;

import com.norvonex.confluence.quiz.entity.AbstractStats;

public class CourseModuleStats extends AbstractStats {
    private long id;
    private String title;
    private int type;
    private int totalTries;


    public CourseModuleStats(long id, String title, int type) {
        this.id = id;
        this.title = title;
        this.type = type;
        totalTries = 0;
    }

    /**
     * Call once per attempt; the tally starts at zero and is the count used by getAverageDuration.
     */
    public void incTotalTries() {
        this.totalTries++;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getAverageDuration() {
        // Passes the number of incTotalTries calls to the parent's calculation.
        return super.getAverageDuration(totalTries);
    }

}
