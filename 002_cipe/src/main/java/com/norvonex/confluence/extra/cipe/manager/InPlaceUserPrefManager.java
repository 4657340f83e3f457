package com.norvonex.confluence.extra.cipe.manager;

import com.atlassian.user.User;

/**
 * InPlace Editor user preferences handling
 *
 */
public interface InPlaceUserPrefManager {


    /**
     * Returns if Inplace editing functionality is enabled or not for the specified user.
     *
     * @param user A user to check.
     *
     * @return If Inplace editing functionality is enabled or not for the specified user
     */
    boolean isEditorEnabled(User user);

    /**
     * Enables In place editor for the specified user
     *
     * @param user A user to enable CIPE for.
     */
    void enableEditor(User user);

    /**
     * Disables In place editor for the specified user
     *
     * @param user A user to disable CIPE for.
     */
    void disableEditor(User user);
}
