// Stand-in for Confluence: the host's HTML and URL helpers.
package com.atlassian.confluence.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class HtmlUtil {
    private HtmlUtil() {
    }

    public static String urlEncode(String url) {
        return url == null ? null : URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    public static String urlDecode(String url) {
        return url == null ? null : URLDecoder.decode(url, StandardCharsets.UTF_8);
    }

    public static String htmlEncode(String text) {
        return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
