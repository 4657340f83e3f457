/*
 * Reads a status code from a colon-separated history entry.
 */
package com.norvonex.confluence.quiz.entity;

import java.util.Optional;

public class StatusHistoryEvent {
    private int status;

    /**
     * Takes the text before the first colon as the status, so "2:abc" gives 2. A first part that
     * is not an integer throws NumberFormatException.
     */
    public StatusHistoryEvent(String statusHistoryEvent) {
        String[] data = statusHistoryEvent.split(":");
        status = Integer.parseInt(data[0]);
    }

    public int getStatus() {
        return status;
    }

    public Optional<Long> getTimestamp() {
        return Optional.empty();
    }
}
