/*
 * Event recording a priority change on a comment: old and new priority, the user key and a time
 * value, all nullable wrappers set once in the constructor and exposed read-only.
 */
package com.norvonex.confluence.talk.entity.event;

public class PriorityChangeEvent extends AbstractEvent {
    private Integer oldPriority;
    private Integer newPriority;
    private String userKey;
    private Long time;

    /**
     * Argument order differs from the superclass: entity id and comment id come first, then old
     * before new priority.
     */
    public PriorityChangeEvent(Long entityId, String commentId, Integer oldPriority,
                               Integer newPriority, String userKey, Long time) {
        super(entityId, commentId);
        this.oldPriority = oldPriority;
        this.newPriority = newPriority;
        this.userKey = userKey;
        this.time = time;
    }

    public Integer getOldPriority() {
        return oldPriority;
    }

    public Integer getNewPriority() {
        return newPriority;
    }

    public String getUserKey() {
        return userKey;
    }

    public Long getTime() {
        return time;
    }
}
