/*
 * Shows its web item only when macro-insert restrictions are enabled in
 * InsertMacroPermissionsManager and the current user is permitted. Because of the short-circuit,
 * the per-user check is skipped whenever the feature is off, and the item stays hidden.
 */
package com.norvonex.confluence.plugin.tablefilter.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.norvonex.confluence.plugin.tablefilter.manager.InsertMacroPermissionsManager;

public class MacroInsertCondition extends BaseConfluenceCondition {

    private InsertMacroPermissionsManager permissionsManager;

    public MacroInsertCondition(InsertMacroPermissionsManager permissionsManager) {
        this.permissionsManager = permissionsManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return permissionsManager.isEnabled() && permissionsManager.isCurrentUserPermitted();
    }
}
