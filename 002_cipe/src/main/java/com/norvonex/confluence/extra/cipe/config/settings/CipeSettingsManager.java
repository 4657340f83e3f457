package com.norvonex.confluence.extra.cipe.config.settings;

import com.norvonex.confluence.extra.cipe.model.CipeSpace;

import java.util.List;

/**
 * This interface declares behavior of managers which can be used to operate with CIPE settings
 */
public interface CipeSettingsManager {
    /**
     * Gets CIPE state of all spaces.
     *
     * @return List of spaces with CIPE state
     */
    List<CipeSpace> getAllCipeSpaces();

    /**
     * Saves CIPE state of space
     *
     * @param cipeSpace Space for storing state
     */
    void saveCipeSpace(CipeSpace cipeSpace);

    /**
     * Checks if CIPE disabled for space.
     *
     * @param spaceKey Space key to check
     * @return true if CIPE is disabled, false otherwise
     */
    boolean isSpaceDisabled(String spaceKey);

    /**
     * Sets state for all specified spaces.
     *
     * @param cipeSpaces List of the spaces to be updated
     */
    void enableCipeSpaces(List<CipeSpace> cipeSpaces);

    /**
     * Sets disabled state for all spaces.
     */
    void disableAllSpaces();

    /**
     * Checks if the new spaces created in the future are enabled.
     *
     * @return true if CIPE is enabled for the newly created spaces, false otherwise
     */
    boolean isCipeNewSpaceEnabled();

    /**
     * Sets the new spaces creating future CIPE behavior.
     *
     * @param value enabled or not
     */
    void setNewSpaceEnabled(boolean value);

    /**
     * Gets the minimum header size when page division is applied.
     *
     * @return header size
     */
    int getMinPageDivideHeader();

    /**
     * Sets the miminum header size of the page division feature for all pages.
     */
    void setMinPageDivideHeader(int headerSize);
}
