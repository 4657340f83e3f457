// Stand-in for Confluence: i18n texts for code that has no I18NBean at hand.
package com.atlassian.confluence.util;

import standin.I18n;

public class I18NSupport {
    public static String getText(String key, Object[] args) {
        return I18n.current().getText(key, args);
    }
}
