// Stand-in for Confluence: the host's string helpers.
package com.atlassian.confluence.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GeneralUtil {
    public static String urlEncode(String url) {
        return url == null ? null : URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    public static String urlDecode(String url) {
        return url == null ? null : URLDecoder.decode(url, StandardCharsets.UTF_8);
    }

    public static String htmlEncode(String text) {
        return HtmlUtil.htmlEncode(text);
    }
}
