// Stand-in for Confluence: the base of the host's and plugins' actions.
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.opensymphony.xwork.ActionSupport;

import standin.I18n;

public class ConfluenceActionSupport extends ActionSupport {
    protected PermissionManager permissionManager;
    protected UserAccessor userAccessor;
    protected AccessModeService accessModeService;

    public void setAccessModeService(AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public ConfluenceUser getRemoteUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public com.atlassian.confluence.setup.settings.Settings getGlobalSettings() {
        return new com.atlassian.confluence.setup.settings.Settings(standin.Host.get().baseUrl());
    }

    public com.atlassian.confluence.setup.BootstrapManager getBootstrapManager() {
        return () -> "";
    }

    public javax.servlet.http.HttpServletRequest getCurrentRequest() {
        return com.opensymphony.webwork.ServletActionContext.getRequest();
    }

    public boolean isAnonymousUser() {
        return AuthenticatedUserThreadLocal.get() == null;
    }

    /** Checked before the action runs: an action that is not permitted is refused. */
    public boolean isPermitted() {
        // This stub always returns true; Confluence's check refuses users without permission to
        // use the site.
        return true;
    }

    public I18NBean getI18n() {
        return I18n.current();
    }

    @Override
    public String getText(String key) {
        return getI18n().getText(key);
    }

    public String getText(String key, Object[] args) {
        return getI18n().getText(key, args);
    }
}
