package com.norvonex.confluence.extra.cipe.macro;

/**
 * Wraps section markup in a CDATA section for the data-section template, and unwraps what the client
 * posts back. A "]]>" inside the markup is split across two sections, so unwrap(wrap(x)) gives x.
 */
public class CDataHelper {
    private static final String START = "<![CDATA[";
    private static final String END = "]]>";

    public static String wrap(String editMarkup) {
        // Each "]]>" ends one section and starts the next. wrap("a]]>b") gives
        // "<![CDATA[a]]]]><![CDATA[>b]]>", which unwraps to "a]]>b".
        return START + editMarkup.replace(END, "]]" + END + START + ">") + END;
    }

    /**
     * Joins the text of consecutive CDATA sections; a value without CDATA markers is returned unchanged.
     */
    public static String unwrap(String wrapped) {
        // null and values not starting with a CDATA section pass through untouched.
        if (wrapped == null || !wrapped.startsWith(START)) {
            return wrapped;
        }
        StringBuilder text = new StringBuilder();
        int position = 0;
        while (wrapped.startsWith(START, position)) {
            int end = wrapped.indexOf(END, position + START.length());
            // An unterminated section returns the whole input instead of partial text.
            if (end < 0) {
                return wrapped;
            }
            text.append(wrapped, position + START.length(), end);
            position = end + END.length();
        }
        // Text after the last section means the value was not pure CDATA, so it is returned as
        // posted.
        return position == wrapped.length() ? text.toString() : wrapped;
    }
}
