/*
 * Decides from stored InsertMacroSettings entries whether macro insertion is enabled and whether
 * the current user may insert. Stored entries act as restrictions: a GLOBAL entry disables the
 * feature, an ANONYMOUS entry blocks anonymous users, and a PERSONAL entry blocks the user with
 * that key. USER and GROUP entries form an allow list that applies as soon as either of them is
 * non-empty.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.norvonex.confluence.plugin.tablefilter.ao.entity.InsertMacroSettings;
import com.norvonex.confluence.plugin.tablefilter.ao.service.DefaultInsertMacroSettingsService;
import com.norvonex.confluence.plugin.tablefilter.ao.service.InsertMacroSettingsService;

public class InsertMacroPermissionsManager {

    private InsertMacroSettingsService settingsService;

    private UserAccessor userAccessor;

    public InsertMacroPermissionsManager(InsertMacroSettingsService settingsService, UserAccessor userAccessor) {
        this.settingsService = settingsService;
        this.userAccessor = userAccessor;
    }

    public boolean isEnabled() {
        // Any GLOBAL_TYPE entry disables the feature; with none it stays enabled.
        return settingsService.find(DefaultInsertMacroSettingsService.GLOBAL_TYPE).length == 0;
    }

    public boolean isCurrentUserPermitted() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return settingsService.find(DefaultInsertMacroSettingsService.ANONYMOUS_TYPE).length == 0;
        }

        final String userKey = user.getKey().getStringValue();
        InsertMacroSettings[] personalSettings = settingsService.find(userKey,
                DefaultInsertMacroSettingsService.PERSONAL_TYPE);
        // A personal entry denies the user before the admin lists are checked.
        if (personalSettings.length > 0) {
            return false;
        }
        return isUserPermittedByAdmin(user);
    }

    public boolean isUserPermittedByAdmin(ConfluenceUser user) {
        InsertMacroSettings[] groupSettings = settingsService.find(DefaultInsertMacroSettingsService.GROUP_TYPE);
        InsertMacroSettings[] userSettings = settingsService.find(DefaultInsertMacroSettingsService.USER_TYPE);
        // When both lists are empty, every signed-in user is permitted.
        if (groupSettings.length == 0 && userSettings.length == 0) {
            return true;
        }

        String userKey = user.getKey().getStringValue();
        // User entries match on the user key and group entries on membership by user name; the
        // first match wins, so a user missing from the user list but in one listed group is
        // allowed.
        for (InsertMacroSettings userSetting : userSettings) {
            if (userKey.equals(userSetting.getKey())) {
                return true;
            }
        }
        for (InsertMacroSettings groupSetting : groupSettings) {
            if (userAccessor.hasMembership(groupSetting.getKey(), user.getName())) {
                return true;
            }
        }

        return false;
    }
}
