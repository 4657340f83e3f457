/*
 * Immutable pair of a due date before and after a change, each kept as the string that was passed
 * in.
 */
package com.norvonex.confluence.quiz.entity;

public class DueDateChanges {

    private String oldDueDate;
    private String newDueDate;

    public DueDateChanges(String oldDueDate, String newDueDate) {
        this.oldDueDate = oldDueDate;
        this.newDueDate = newDueDate;
    }

    public String getOldDueDate() {
        return oldDueDate;
    }

    public String getNewDueDate() {
        return newDueDate;
    }
}
