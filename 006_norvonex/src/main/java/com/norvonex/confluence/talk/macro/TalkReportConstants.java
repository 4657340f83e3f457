/*
 * String constants naming the kinds of content a Talk report can cover: inline comments,
 * discussions, suggestions, tasks, their combinations, or all.
 */
package com.norvonex.confluence.talk.macro;

public class TalkReportConstants {
    public static final String INLINE_COMMENTS = "Inline comments";
    public static final String DISCUSSIONS = "Discussions";
    public static final String INLINE_COMMENTS_AND_SUGGESTIONS = "Inline comments and suggestions";
    public static final String DISCUSSIONS_AND_SUGGESTIONS = "Discussions and suggestions";
    public static final String SUGGESTIONS = "Suggestions";
    public static final String TASKS = "Tasks";
    public static final String ALL = "All";
}
