// Stand-in for Confluence: the base of actions that save edited page content.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;

import standin.Host;

public abstract class AbstractEditPageAction extends ConfluenceActionSupport implements PageAware {
    protected PageManager pageManager;
    protected FormatConverter formatConverter;
    private AbstractPage page;
    private String wysiwygContent;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setFormatConverter(FormatConverter formatConverter) {
        this.formatConverter = formatConverter;
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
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

    /** Only those who may edit the page. */
    @Override
    public boolean isPermitted() {
        return Host.get().permissions().hasPermission(getAuthenticatedUser(), Permission.EDIT, page);
    }

    public String getWysiwygContent() {
        return wysiwygContent;
    }

    public void setWysiwygContent(String wysiwygContent) {
        this.wysiwygContent = wysiwygContent;
    }

    /** The editor content set above, in storage format, converted in the context of the page. */
    public String getContentForSaving() throws XhtmlException {
        return formatConverter.convertToStorageFormat(wysiwygContent, page.toPageContext());
    }
}
