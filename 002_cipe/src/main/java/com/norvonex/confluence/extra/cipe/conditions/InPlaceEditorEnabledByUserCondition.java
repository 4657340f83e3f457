/*
 * Shows a web item only for users whose preference turns the in-place editor on. Confluence calls
 * shouldDisplay with the request context, and the check is passed to the injected preference
 * manager with that context's user.
 */
package com.norvonex.confluence.extra.cipe.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.norvonex.confluence.extra.cipe.manager.InPlaceUserPrefManager;

public class InPlaceEditorEnabledByUserCondition extends BaseConfluenceCondition {

    private InPlaceUserPrefManager inPlaceUserPrefManager;

    public InPlaceEditorEnabledByUserCondition(InPlaceUserPrefManager inPlaceUserPrefManager) {
        this.inPlaceUserPrefManager = inPlaceUserPrefManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return inPlaceUserPrefManager.isEditorEnabled(context.getUser());
    }
}
