// Stand-in for Atlassian core: follows the progress of a long task.
package com.atlassian.core.util;

public class ProgressMeter {
    private int percentage;
    private String status;

    public int getPercentageComplete() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
