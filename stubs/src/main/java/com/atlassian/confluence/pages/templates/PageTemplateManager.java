// Stand-in for Confluence: the host's page templates.
package com.atlassian.confluence.pages.templates;

public interface PageTemplateManager {
    PageTemplate getPageTemplate(long id);
}
