/*
 * Stores the CIPE settings as strings in the Confluence global Bandana context, under keys that
 * all start with one shared prefix: one key per space key, plus keys for the new-space default and
 * the minimum page-division header size. Reading the space list also writes: getAllCipeSpaces
 * saves a state for each space that has none, taking it from the new-space default, so
 * isSpaceDisabled and disableAllSpaces persist those defaults too. Space states are the ENABLE and
 * DISABLE strings.
 */
package com.norvonex.confluence.extra.cipe.config.settings;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.norvonex.confluence.extra.cipe.model.CipeSpace;

import java.util.ArrayList;
import java.util.List;

/**
 * The default implementation of CipeSettingsManager. The settings are stored in confluence global bandana context.
 */
public class DefaultCipeSettingsManager implements CipeSettingsManager {

    /**
     * Every stored key begins with this prefix, and per-space keys append the space key, so a
     * space with key DEV is stored under this prefix followed by DEV.
     */
    public static final String CIPE_SETTINGS_PREFIX = "com.norvonex.cipe.settings.space.";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    /**
     * These names are appended to the same prefix as space keys, so the global settings share the
     * key range of the per-space states.
     */
    private static final String NEW_SPACE = "newSpaceEnabled";
    private static final String MIN_PAGE_DIVIDE_HEADER = "minPageDivideHeader";
    private BandanaManager bandanaManager;
    private SpaceManager spaceManager;

    /**
     * Constructor with required dependencies
     */
    public DefaultCipeSettingsManager(BandanaManager bandanaManager, SpaceManager spaceManager) {
        this.bandanaManager = bandanaManager;
        this.spaceManager = spaceManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CipeSpace> getAllCipeSpaces() {
        List<CipeSpace> cipeSpaces = new ArrayList<CipeSpace>();

        // getAllSpaces is handled as untyped here, so each element is cast to Space.
        for (Object obj : spaceManager.getAllSpaces()) {
            Space space = (Space) obj;

            String state = (String) bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CIPE_SETTINGS_PREFIX + space.getKey());

            CipeSpace cipeSpace;
            // A stored state is used as it is, even when it is neither enable nor disable.
            if (null != state) {
                cipeSpace = new CipeSpace(state, space.getKey(), space.getName());
            } else {
                // With no stored state, the space takes the current new-space default, and that
                // default is saved, so a later change of the default no longer affects this space.
                state = isCipeNewSpaceEnabled() ? ENABLE : DISABLE;
                cipeSpace = new CipeSpace(state, space.getKey(), space.getName());
                saveCipeSpace(cipeSpace);
            }

            cipeSpaces.add(cipeSpace);
        }

        return cipeSpaces;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void saveCipeSpace(CipeSpace cipeSpace) {
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CIPE_SETTINGS_PREFIX + cipeSpace.getKey(),
                cipeSpace.getState());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSpaceDisabled(String spaceKey) {
        // A null key counts as disabled without reading the store.
        if (null == spaceKey) {
            return true;
        }

        // Looks the key up through getAllCipeSpaces, which reads every space and may save missing
        // states; a key that matches no space counts as disabled.
        for (CipeSpace cipeSpace : getAllCipeSpaces()) {
            if (spaceKey.equals(cipeSpace.getKey())) {
                // Only the exact string enable means enabled, so a null or unknown state returns
                // true.
                return !ENABLE.equals(cipeSpace.getState());
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableCipeSpaces(List<CipeSpace> cipeSpaces) {
        // Saves each space's own state, so this can store disable as well; for duplicate keys the
        // last entry in the list wins.
        for (CipeSpace cipeSpace : cipeSpaces) {
            saveCipeSpace(cipeSpace);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disableAllSpaces() {
        for (CipeSpace cipeSpace : getAllCipeSpaces()) {
            cipeSpace.setState(DISABLE);
            saveCipeSpace(cipeSpace);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCipeNewSpaceEnabled() {

        Object state = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CIPE_SETTINGS_PREFIX + NEW_SPACE);
        // An absent setting means enabled, so new spaces default to enabled until
        // setNewSpaceEnabled(false) is called.
        return state == null || ENABLE.equals(state);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNewSpaceEnabled(final boolean newSpaceEnabled) {
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CIPE_SETTINGS_PREFIX + NEW_SPACE, (newSpaceEnabled ? ENABLE : DISABLE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMinPageDivideHeader(int headerSize) {
        // Stored as a string, so 4 becomes "4", which is the form getMinPageDivideHeader parses
        // back.
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CIPE_SETTINGS_PREFIX + MIN_PAGE_DIVIDE_HEADER,
                Integer.toString(headerSize));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMinPageDivideHeader() {
        Object headerSizeObj = bandanaManager
            .getValue(
                ConfluenceBandanaContext.GLOBAL_CONTEXT,
                CIPE_SETTINGS_PREFIX + MIN_PAGE_DIVIDE_HEADER
            );

        if (headerSizeObj != null) {
            // Expects the numeric String written by setMinPageDivideHeader; any other stored value
            // makes the cast or Integer.parseInt throw.
            return Integer.parseInt((String)headerSizeObj);
        }

        // Returned when nothing has been saved; unlike missing space states, this default is not
        // written to the store.
        return 6;
    }
}
