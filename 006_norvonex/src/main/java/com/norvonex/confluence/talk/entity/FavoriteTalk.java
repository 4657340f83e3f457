/*
 * A JAXB-mapped record of a favourited talk comment together with its content id, page name and
 * space name. Equality and ordering both use only commentId.
 */
package com.norvonex.confluence.talk.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "favoriteTalk")

public class FavoriteTalk implements Comparable<FavoriteTalk> {
    @XmlElement(name = "commentId")
    private String commentId;
    @XmlElement(name = "contentId")
    private String contentId;
    @XmlElement(name = "pageName")
    private String pageName;
    @XmlElement(name = "spaceName")
    private String spaceName;

    /**
     * No-argument constructor used for XML unmarshalling.
     */
    @SuppressWarnings("unused")
    public FavoriteTalk() {
    }

    public FavoriteTalk(String commentId, String contentId, String pageName, String spaceName) {
        this.commentId = commentId;
        this.contentId = contentId;
        this.pageName = pageName;
        this.spaceName = spaceName;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getPageName() {
        return pageName;
    }

    public String getSpaceName() {
        return spaceName;
    }

    /**
     * Only commentId is compared, so two entries for the same comment but with different page
     * names are equal. A null commentId on this object throws.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof FavoriteTalk) {
            FavoriteTalk talk = (FavoriteTalk) o;
            return this.commentId.equals(talk.getCommentId());
        }
        return false;
    }

    /**
     * Entries that are equal return 0. Otherwise they are ordered by comparing commentId as a
     * string, so "10" sorts before "9".
     */
    @Override
    public int compareTo(FavoriteTalk o) {
        if(this.equals(o)){
            return 0;
        }
        return this.commentId.compareTo(o.getCommentId());
    }
}
