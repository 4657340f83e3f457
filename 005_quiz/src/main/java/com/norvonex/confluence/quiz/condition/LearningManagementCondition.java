/*
 * Web-interface condition that shows its element only when the permission helper reports the
 * request's current user as a learning administrator. All of the decision is delegated to
 * CQPermissionHelper.isLearningAdministrator.
 */
package com.norvonex.confluence.quiz.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;

public class LearningManagementCondition extends BaseConfluenceCondition
{
    private CQPermissionHelper cqPermissionHelper;


    public LearningManagementCondition(CQPermissionHelper cqPermissionHelper)
    {
        this.cqPermissionHelper = cqPermissionHelper;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext)
    {
        return cqPermissionHelper.isLearningAdministrator(webInterfaceContext.getCurrentUser());
    }
}
