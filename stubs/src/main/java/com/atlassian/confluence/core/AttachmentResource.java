// Stand-in for Confluence: a file to be stored as an attachment.
package com.atlassian.confluence.core;

import java.io.InputStream;

public interface AttachmentResource {
    String getFilename();

    String getContentType();

    long getContentLength();

    InputStream getInputStream();
}
