/*
 * Holds the tag, attribute and class names shared by the suggestion marker readers and writers. In
 * storage, a marker is an inline-comment-marker element in the Atlassian content namespace with
 * prefix ac, and it holds its reference in a ref attribute. In HTML it is a span in the XHTML
 * namespace whose id attribute is built from that reference.
 */
package com.norvonex.confluence.talk.transformer;

import javax.xml.namespace.QName;

public class SuggestionConstants {
    public static final String SUGGESTION_MARKER_HTML_TAG_NAME = "span";
    public static final String SUGGESTION_MARKER_STORAGE_TAG_NAME = "inline-comment-marker";
    public static final String SUGGESTION_MARKER_STORAGE_REF_ATTR_NAME = "ref";
    public static final String SUGGESTION_MARKER_CLASS = "talk-suggestion";
    public static final String SUGGESTION_VISIBLE_MARKER_CLASS="visible";
    public static final String SUGGESTION_MARKER_HTML_REF_ATTR_NAME = "id";
    public static final String SUGGESTION_MARKER_HTML_DATA_ATTR_NAME = "data-content-id";
    public static final QName SUGGESTION_MARKER_STORAGE_TAG = new QName("http://atlassian.com/content", SUGGESTION_MARKER_STORAGE_TAG_NAME, "ac");
    public static final QName SUGGESTION_MARKER_STORAGE_REF_ATTR = new QName("http://atlassian.com/content", SUGGESTION_MARKER_STORAGE_REF_ATTR_NAME, "ac");
    public static final QName SUGGESTION_MARKER_HTML_TAG = new QName("http://www.w3.org/1999/xhtml", SUGGESTION_MARKER_HTML_TAG_NAME);
    public static final QName SUGGESTION_MARKER_HTML_REF_ATTR = new QName("http://www.w3.org/1999/xhtml", SUGGESTION_MARKER_HTML_REF_ATTR_NAME);
}
