/*
 * Maps the integer type codes 0, 1 and 2 stored with comments to enum constants, and back through
 * getValue.
 */
package com.norvonex.confluence.talk.entity;

public enum EntityType {
    TALK(0), SUGGESTION(1), TASK(2);

    private Integer value;

    EntityType(Integer value) {
        this.value = value;
    }

    /**
     * Codes are compared with equals, so null or any other code throws a RuntimeException.
     */
    public static EntityType create(Integer type) {
        if (TALK.value.equals(type)) {
            return TALK;
        } else if (SUGGESTION.value.equals(type)) {
            return SUGGESTION;
        } else if (TASK.value.equals(type)) {
            return TASK;
        }
        throw new RuntimeException("Unknown type=" + type);
    }

    public Integer getValue() {
        return value;
    }

    /**
     * A null type simply returns false.
     */
    public static boolean isTask(Integer type) {
        return TASK.getValue().equals(type);
    }
}
