// Stand-in for Confluence: a file attached to a piece of content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "attachment";

    private ContentEntityObject container;
    private String mediaType;
    private long fileSize;
    private boolean hidden;
    private boolean minorEdit;

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    public String getFileName() {
        return getTitle();
    }

    public void setFileName(String fileName) {
        setTitle(fileName);
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getContentType() {
        return mediaType;
    }

    /** The file name's extension without the dot, lower case; "" when it has none. */
    public String getFileExtension() {
        String name = getFileName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }

    public void setContentType(String contentType) {
        this.mediaType = contentType;
    }

    /** A hidden attachment is kept by the system (e.g. a plugin's data), not shown to users as a file. */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isMinorEdit() {
        return minorEdit;
    }

    public void setMinorEdit(boolean minorEdit) {
        this.minorEdit = minorEdit;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    @Override
    public Attachment getLatestVersion() {
        return (Attachment) super.getLatestVersion();
    }

    /**
     * This stub builds the path from the container id and the raw file name with no query;
     * Confluence's own method URL-encodes the file name and adds version and modification-date
     * parameters.
     */
    public String getDownloadPath() {
        return "/download/attachments/" + container.getId() + "/" + getFileName();
    }

    @Override
    public String getUrlPath() {
        return getDownloadPath();
    }
}
