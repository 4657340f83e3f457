/*
 * Turns HTML entities in a string back into plain characters, using the host's escape utility on a
 * StringBuffer that it edits in place.
 */
package com.norvonex.confluence.talk.util;

import com.atlassian.confluence.util.HtmlEntityEscapeUtil;

public class StringUtils {
    public static String unEscapeHtmlEntities(String value) {
        StringBuffer stringBuffer = new StringBuffer(value);
        HtmlEntityEscapeUtil.unEscapeHtmlEntities(stringBuffer);
        return stringBuffer.toString();
    }
}
