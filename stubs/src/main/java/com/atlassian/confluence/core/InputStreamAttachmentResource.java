// Stand-in for Confluence: a file to be stored as an attachment, read from a stream.
package com.atlassian.confluence.core;

import java.io.InputStream;

public class InputStreamAttachmentResource implements AttachmentResource {
    private final InputStream inputStream;
    private final String filename;
    private final String contentType;
    private final long contentLength;

    public InputStreamAttachmentResource(InputStream inputStream, String filename, String contentType, long contentLength) {
        this.inputStream = inputStream;
        this.filename = filename;
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
