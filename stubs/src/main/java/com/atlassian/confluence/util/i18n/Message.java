// Stand-in for Confluence: an i18n key with its arguments, to be put into words later.
package com.atlassian.confluence.util.i18n;

public interface Message {
    String getKey();

    Object[] getArguments();
}
