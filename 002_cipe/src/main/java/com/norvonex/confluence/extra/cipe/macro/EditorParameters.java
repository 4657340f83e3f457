/*
 * Holds the settings that InPlaceEditorMacro passes to the in-place editor template. Most fields
 * are fixed defaults that have getters but no setters, so every instance carries the same values
 * for them. Only the content id, page id and space key can be set, and the macro sets the page id
 * and space key.
 */
package com.norvonex.confluence.extra.cipe.macro;

/**
 * This class represents Inplace edit editor parameters.
 *
 */
public class EditorParameters {
    /**
     * The flags have no setters, so these initial values are what the template always reads:
     * hints, watch and restrictions off, version comment and minor edit on.
     */
    private boolean useHints = false;
    private boolean useWatch = false;
    private boolean useRestrictions = false;
    private boolean useVersionComment = true;
    private boolean useMinorEdit = true;
    /**
     * The form-related names are fixed strings with no setters, so they are the same for every
     * instance.
     */
    private String wysiwygContent = "wysiwygContent";
    private String contentType = "comment";
    private String formname = "inplace-editpageform";
    private boolean fullscreen = true;
    private boolean heartbeat = false;
    private boolean saveDrafts = false;
    /**
     * Stays null unless setContentId is called; InPlaceEditorMacro sets only the page id and space
     * key, so this is null there.
     */
    private Long contentId;
    /**
     * Boxed Long, so it reads as null until setPageId is called.
     */
    private Long pageId;
    private String spaceKey;
    private boolean shouldResize = false;
    private boolean dynamicLoading = true;

    public boolean isUseHints() {
        return useHints;
    }

    public boolean isUseWatch() {
        return useWatch;
    }

    public boolean isUseRestrictions() {
        return useRestrictions;
    }

    public boolean isUseVersionComment() {
        return useVersionComment;
    }

    public boolean isUseMinorEdit() {
        return useMinorEdit;
    }

    public String getWysiwygContent() {
        return wysiwygContent;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFormname() {
        return formname;
    }

    public boolean isDynamicLoading() {
        return dynamicLoading;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public boolean isHeartbeat() {
        return heartbeat;
    }

    public boolean isSaveDrafts() {
        return saveDrafts;
    }

    public Long getContentId() {
        return contentId;
    }

    public Long getPageId() {
        return pageId;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public boolean isShouldResize() {
        return shouldResize;
    }
}
