/*
 * Accumulates counts of total and succeeded items plus a summed duration, and exposes derived
 * values for XML or JSON output. Subclasses and callers either set the counters directly or grow
 * them with the inc and add methods. The getters then format the duration and compute rates
 * through DurationHelper and QuizSettingsNumberHelper. Only getDuration, getLocalizedRate and
 * getRate carry XmlElement names.
 */
package com.norvonex.confluence.quiz.entity;

import com.norvonex.confluence.quiz.utils.DurationHelper;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import javax.xml.bind.annotation.XmlElement;

public class AbstractStats {
    protected int total = 0;
    protected int succeeded = 0;
    /**
     * Sum of every duration passed to addDuration. getDurationMillis returns it raw, and the other
     * getters pass it to DurationHelper.
     */
    protected long duration = 0;

    public AbstractStats() {
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setSucceeded(int succeeded) {
        this.succeeded = succeeded;
    }

    public void incTotal() {
        ++this.total;
    }

    public void incSucceeded() {
        ++this.succeeded;
    }

    /**
     * Adds to total without touching succeeded, so the rate drops unless succeeded is raised as
     * well.
     */
    public void addTotal(int total) {
        this.total += total;
    }

    public void addDuration(long duration) {
        this.duration += duration;
    }

    public int getTotal() {
        return this.total;
    }

    public int getSucceeded() {
        return this.succeeded;
    }

    public long getDurationMillis() {
        return this.duration;
    }

    @XmlElement(
            name = "duration"
    )
    public String getDuration() {
        return DurationHelper.formatDuration(this.duration);
    }

    @XmlElement(
            name = "localizedRate"
    )
    public String getLocalizedRate() {
        return QuizSettingsNumberHelper.getLocalizedRate(this.succeeded, this.total);
    }

    @XmlElement(
            name = "rate"
    )
    public double getRate() {
        return QuizSettingsNumberHelper.calculateRate(this.succeeded, this.total);
    }

    public String getLocalizedRateDetails() {
        return QuizSettingsNumberHelper.getLocalizedRateDetails(this.succeeded, this.total);
    }

    public String getAverageDuration() {
        return this.getAverageDuration(this.total);
    }

    /**
     * Uses integer division, so a duration of 10,000 over 3 items formats as 3,333. A total of
     * zero or below formats the whole duration instead of dividing by zero. The parameter lets a
     * caller average over a count other than total.
     */
    public String getAverageDuration(int total) {
        return DurationHelper.formatDuration(total > 0 ? this.duration / (long) total : this.duration);
    }
}
