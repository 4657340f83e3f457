// Stand-in for Confluence: a date of a time element in storage format, with the CSS classes it shows with.
package com.atlassian.confluence.content.render.xhtml.model.time;

import java.time.LocalDate;

public class Time {
    private final String datetimeString;
    private String cssClasses = "";

    public Time(String datetimeString) {
        this.datetimeString = datetimeString;
    }

    public String getDatetimeString() {
        return datetimeString;
    }

    /** The date of an ISO date (yyyy-MM-dd) datetime string. */
    public LocalDate getLocalDate() {
        return LocalDate.parse(datetimeString.length() > 10 ? datetimeString.substring(0, 10) : datetimeString);
    }

    public String getCssClasses() {
        return cssClasses;
    }

    public void setCssClasses(String cssClasses) {
        this.cssClasses = cssClasses;
    }
}
