package com.norvonex.confluence.handy.macros.macro.status;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface StatusManager {

    /**
     * Empty when no status has this id; StatusMacro and the placeholder servlet then show the
     * unknown status.
     */
    Optional<StatusDto> getStatus(final int statusId);

    Collection<StatusDto> getStatusesBySetId(final int setId);

    /**
     * The placeholder servlet parses both colors with StyleSheet.stringToColor, so they must be in
     * a form that method accepts.
     */
    StatusDto createStatus(final int statusSetId, final String name, final String backgroundColor, final String textColor);

    /**
     * Removes the status by status id.
     *
     * @param statusId an ID of the status that should be deleted.
     */
    void removeStatus(final int statusId);

    /**
     * Updates the status name, bgColor and text color, got by Status ID.
     *
     * @param statusId an ID of the status that should be updated.
     * @param name status name.
     * @param backgroundColor status background color.
     * @param textColor the custom text color.
     *
     * @return the updated status.
     */
    Optional<StatusDto> updateStatus(final int statusId, final String name,
                                     final String backgroundColor, final String textColor);

    /**
     * The list is read in order, and that order is the new order of the set's statuses.
     */
    void sortStatuses(final int statusSetId, final List<Integer> newOrderedStatusesIds);

    /**
     * Copies all statuses from one set into another.
     *
     * @param sourceSetId id of the set to copy statuses from
     * @param targetSetId id of the set to copy statuses into
     */
    void copyStatusesByStatusSetId(final int sourceSetId, int targetSetId);

    /**
     * Gets first status from the status set ids.
     *
     * @param statusSetIds ids of the status sets.
     *
     * @return the first status from the status set id.
     */
    Optional<StatusDto> getFirstAvailableStatusFromSets(final List<Integer> statusSetIds);

    int countStatusesBySetId(final int setId);

    /**
     * Removes all statuses by status set id.
     *
     * @param setId status set id linked to a status.
     */
    void removeStatusesBySetId(final int setId);
}
