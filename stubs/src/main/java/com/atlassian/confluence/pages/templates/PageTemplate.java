// Stand-in for Confluence: a page template.
package com.atlassian.confluence.pages.templates;

public class PageTemplate {
}
