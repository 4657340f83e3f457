// Stand-in for Confluence: HTML entity helpers.
package com.atlassian.confluence.util;

import org.jsoup.parser.Parser;

public final class HtmlEntityEscapeUtil {
    private HtmlEntityEscapeUtil() {
    }

    /** Replaces the HTML entities in the buffer with the characters they stand for. */
    public static void unEscapeHtmlEntities(StringBuffer buffer) {
        String text = Parser.unescapeEntities(buffer.toString(), false);
        buffer.setLength(0);
        buffer.append(text);
    }
}
