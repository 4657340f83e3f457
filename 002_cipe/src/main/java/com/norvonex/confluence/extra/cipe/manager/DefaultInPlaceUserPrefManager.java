package com.norvonex.confluence.extra.cipe.manager;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.user.User;

/**
 * Default CIPE user preferences implementation with saving bandana setting of enable/disable.
 *
 */
public class DefaultInPlaceUserPrefManager implements InPlaceUserPrefManager {
    private static final String PREFIX = "IN_PLACE_";
    private BandanaManager bandanaManager;

    public DefaultInPlaceUserPrefManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEditorEnabled(User user) {
        // Anonymous users (null) never have the editor enabled, and enabling or disabling it for
        // them does nothing.
        if (user != null) {
            Object value = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, getKey(user));

            // A user with no stored preference gets the editor enabled; only an explicit
            // Boolean.FALSE, or a non-Boolean value, turns it off.
            return value == null || Boolean.TRUE.equals(value);
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableEditor(User user) {
        if (user != null) {
            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, getKey(user), Boolean.TRUE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disableEditor(User user) {
        if (user != null) {
            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, getKey(user), Boolean.FALSE);
        }
    }

    /**
     * Creates key to save settings for specified user.
     *
     * @param user A user to get the key from.
     * @return A key to be used for saving and retriving data
     */
    private String getKey(User user) {
        // The key uses the user name, so a renamed user loses the stored preference.
        return PREFIX + user.getName();
    }
}
