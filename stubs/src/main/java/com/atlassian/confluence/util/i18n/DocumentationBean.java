// Stand-in for Confluence: links into the product documentation.
package com.atlassian.confluence.util.i18n;

public interface DocumentationBean {
}
