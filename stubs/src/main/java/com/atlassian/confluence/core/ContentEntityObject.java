// Stand-in for Confluence: a piece of content (page, blog post, comment, attachment) with versions.
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.renderer.PageContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentEntityObject extends ConfluenceEntityObject implements Searchable, Labelable {
    public static final String CURRENT = "current";
    public static final String DRAFT = "draft";
    public static final String DELETED = "deleted";

    private String title;
    private BodyContent bodyContent = new BodyContent();
    private int version = 1;
    private String versionComment;
    private String contentStatus = CURRENT;
    private ContentEntityObject originalVersion;
    private List<Label> labels = new ArrayList<>();
    private List<Attachment> attachments = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();

    public abstract String getType();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public String getIdAsString() {
        return String.valueOf(getId());
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(BodyContent bodyContent) {
        this.bodyContent = bodyContent;
    }

    public String getBodyAsString() {
        return bodyContent.getBody();
    }

    public void setBodyAsString(String body) {
        bodyContent.setBody(body);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public boolean isCurrent() {
        return CURRENT.equals(contentStatus);
    }

    public boolean isDeleted() {
        return DELETED.equals(contentStatus);
    }

    public boolean isDraft() {
        return DRAFT.equals(contentStatus);
    }

    /** The latest version this one is a historical copy of, or null for the latest itself. */
    public ContentEntityObject getOriginalVersion() {
        return originalVersion;
    }

    public void setOriginalVersion(ContentEntityObject originalVersion) {
        this.originalVersion = originalVersion;
    }

    public boolean isLatestVersion() {
        return originalVersion == null;
    }

    public ContentEntityObject getLatestVersion() {
        return originalVersion == null ? this : originalVersion;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public Attachment getAttachmentNamed(String fileName) {
        for (Attachment attachment : attachments) {
            if (attachment.getFileName().equals(fileName)) {
                return attachment;
            }
        }
        return null;
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    public void removeAttachment(Attachment attachment) {
        attachments.remove(attachment);
    }

    public List<Comment> getComments() {
        return comments;
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    /** Whether the content has a view or edit restriction of its own. */
    public boolean hasContentPermissions() {
        return !standin.Host.get().permissions().restrictionsOf(getLatestVersion().getId()).isEmpty();
    }

    /** Who a restriction (ContentPermission.VIEW_PERMISSION or EDIT_PERMISSION) lets in, or null when there is none. */
    public com.atlassian.confluence.security.ContentPermissionSet getContentPermissionSet(String type) {
        return standin.Host.get().permissions().contentPermissionSet(getLatestVersion().getId(), type);
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    @Override
    public Object clone() {
        ContentEntityObject copy = (ContentEntityObject) super.clone();
        copy.bodyContent = bodyContent.clone();
        copy.labels = new ArrayList<>(labels);
        copy.attachments = new ArrayList<>(attachments);
        copy.comments = new ArrayList<>(comments);
        return copy;
    }

    @Override
    public String toString() {
        return getType() + " " + getId() + " '" + title + "' v" + version;
    }
}
