/*
 * REST view of a comment, serialized by JAXB as restComment. The constructor copies the core
 * fields of a domain Comment into the superclass and adds replies, the caller's permission entity,
 * favorite and edit-page flags, and an assignee display name passed in separately.
 */
package com.norvonex.confluence.talk.entity.rest;

import com.norvonex.confluence.talk.entity.Comment;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restComment")
public class CommentEntity extends Comment {

    @XmlElement(name = "userPermissions")
    private UserPermissionsEntity userPermissions;

    @XmlElement(name = "hasPermissions")
    private Boolean hasPermissions;

    @XmlElement(name = "replies")
    private List<ReplyEntity> replies;

    @XmlElement(name = "favorite")
    private Boolean favorite = null;

    @XmlElement(name = "canEditPage")
    private Boolean canEditPage = null;

    @XmlElement(name = "type")
    private Integer type;

    @XmlElement(name = "assigneeFullName")
    private String assigneeFullName;

    public CommentEntity(Comment comment, List<ReplyEntity> replies, UserPermissionsEntity userPermissions,
                         Boolean favorite, Boolean canEditPage, String assigneeFullName) {
        // Only id, last update, replies count, resolved and archived go through the super
        // constructor; type and the permission flag are read into this class's fields, and color,
        // priority and suggestion are copied with setters below.
        super(comment.getId(), comment.getLastUpdate(), comment.getRepliesCount(), comment.getResolved(), comment.getArchived());
        this.replies = replies;
        this.userPermissions = userPermissions;
        this.hasPermissions = comment.hasPermissions();
        this.favorite = favorite;
        this.canEditPage = canEditPage;
        this.type = comment.getType();
        this.assigneeFullName = assigneeFullName;
        this.setColor(comment.getColor());
        this.setPriority(comment.getPriority());
        this.setSuggestion(comment.getSuggestion());
    }

    public List<ReplyEntity> getReplyEntities() {
        return replies;
    }
}
