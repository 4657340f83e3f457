// Stand-in for Confluence: the host's page view, which renders a page's storage format for display.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;

import standin.Host;

public class ViewPageAction extends ConfluenceActionSupport implements PageAware {
    private AbstractPage page;
    private String pageXHtmlContent;
    private final java.util.Map<Long, String> commentXHtmlContents = new java.util.LinkedHashMap<>();

    @Override
    public String execute() throws Exception {
        pageXHtmlContent = Host.get().renderer().render(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()));
        for (com.atlassian.confluence.pages.Comment comment : page.getComments()) {
            commentXHtmlContents.put(comment.getId(),
                    Host.get().renderer().render(comment.getBodyAsString(), new DefaultConversionContext(comment.toPageContext())));
        }
        return SUCCESS;
    }

    public String getPageXHtmlContent() {
        return pageXHtmlContent;
    }

    /** The page's comments, rendered, by comment id. */
    public java.util.Map<Long, String> getCommentXHtmlContents() {
        return commentXHtmlContents;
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
        return false;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }
}
