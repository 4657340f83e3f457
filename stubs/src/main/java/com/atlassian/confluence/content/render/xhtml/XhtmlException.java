// Stand-in for Confluence: a failed storage format conversion.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message) {
        super(message);
    }

    public XhtmlException(String message, Throwable cause) {
        super(message, cause);
    }

    public XhtmlException(Throwable cause) {
        super(cause);
    }
}
