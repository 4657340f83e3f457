// Stand-in for Confluence: the texts of the calling plugin in a locale.
package com.atlassian.confluence.util.i18n;

import java.util.Locale;

public interface I18NBeanFactory {
    I18NBean getI18NBean();

    I18NBean getI18NBean(Locale locale);
}
