/*
 * Toggles the current user's in-place editor preference on each run, disabling it when enabled and
 * enabling it otherwise.
 */
package com.norvonex.confluence.extra.cipe.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.user.User;
import com.norvonex.confluence.extra.cipe.manager.InPlaceUserPrefManager;

public class InPlaceUserPrefAction extends ConfluenceActionSupport{
    private InPlaceUserPrefManager inPlaceUserPrefManager;
    /**
     * Bound from the request and exposed through getPageId; doDefault never reads it.
     */
    private long pageId;

    public String doDefault() {
        User user = getRemoteUser();

        if(inPlaceUserPrefManager.isEditorEnabled(user)) {
            inPlaceUserPrefManager.disableEditor(user);
        } else {
            inPlaceUserPrefManager.enableEditor(user);
        }


        return SUCCESS;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public void setInPlaceUserPrefManager(InPlaceUserPrefManager inPlaceUserPrefManager) {
        this.inPlaceUserPrefManager = inPlaceUserPrefManager;
    }
}
