// Stand-in for Confluence: a user's profile picture.
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
    private final String downloadPath;

    public ProfilePictureInfo(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    /** The picture's address relative to the base URL. */
    public String getUriReference() {
        return downloadPath;
    }
}
