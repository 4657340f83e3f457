/*
 * Declares a fixed property key prefix together with references to the page manager and the
 * content property manager.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.PageManager;

public class SecureContentPropertyManager {

    private static String KEY_PREFIX = "com.norvonex.confluence.plugin.tablefilter";

    private PageManager pageManager;
    private ContentPropertyManager contentPropertyManager;


}
