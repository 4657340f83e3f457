/*
 * Backs the request that loads the in-place editor for a page. Through PageAware and SpaceAware
 * the framework supplies the page and space, with page, space, latest version and view permission
 * all declared required. The view then reads the editor mode, editor version, editor parameters
 * and the user's watch state through the getters, while doDefault itself does no work.
 */
package com.norvonex.confluence.extra.cipe.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.plugin.editor.EditorManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;
import com.norvonex.confluence.extra.cipe.macro.EditorParameters;

public class InPlaceLoadAction extends ConfluenceActionSupport implements PageAware, SpaceAware {
    protected NotificationManager notificationManager;
    protected EditorManager editorManager;
    private AbstractPage page;
    private Space space;

    public String doDefault() {
        return "success";
    }

    /**
     * Expects the page to be set already; it copies only the page id into fresh EditorParameters.
     */
    public EditorParameters getParameters(){
        EditorParameters editorParameters = new EditorParameters();
        editorParameters.setContentId(page.getId());
        return editorParameters;
    }

    private long getPageIdParam(){
        return Long.valueOf(ServletActionContext.getRequest().getParameter("pageId"));
    }

    private String getSpaceKeyParam() {
        return ServletActionContext.getRequest().getParameter("spaceKey");
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public ContentEntityObject getAttachmentSourceContent() {
    	return getPage();
    }

    public boolean isPageRequired() {
    	return true;
    }

    public boolean isLatestVersionRequired() {
    	return true;
    }

    public boolean isViewPermissionRequired() {
    	return true;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public boolean isSpaceRequired() {
        return true;
    }

    /**
     * Always reports rich-text mode; there is no wiki-markup alternative here.
     */
    public String getMode() {
        return "richtext";
    }

    public String getEditorVersion(){
        return editorManager.getCurrentEditorVersion();
    }

    public void setEditorManager(EditorManager editorManager) {
        this.editorManager = editorManager;
    }

    /**
     * Any exception from the notification lookup counts as not watching.
     */
    public boolean isUserWatchingPage(){
        if(isAnonymousUser() || getPage()==null) {
            return false;
        }else{
            try{
                return notificationManager.getNotificationByUserAndPage(getRemoteUser(), getPage()) != null;
            }catch(Exception ex){
                return false;
            }
        }

    }
    public boolean isUserWatchingSpace(){
        // Maps the page's type to a ContentTypeEnum and checks for a space-level notification of
        // that type; unlike isUserWatchingPage, lookup exceptions propagate.
        if((isAnonymousUser() || getPage()==null)) {
            return false;
        }else {
            ContentTypeEnum typeEnum = ContentTypeEnum.getByRepresentation(getPage().getType());
            return notificationManager.getNotificationByUserAndSpaceAndType(getRemoteUser(),getSpace(), typeEnum)!=null;
        }
    }



    public boolean isUserWatchingOwnContent() {
        User remoteUser = getRemoteUser();
        // Tests for a null remote user directly instead of calling isAnonymousUser.
        if (remoteUser==null || getPage()==null) {
            return false;
        }
        return userAccessor.getConfluenceUserPreferences(remoteUser).isWatchingOwnContent();
    }



    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }
}
