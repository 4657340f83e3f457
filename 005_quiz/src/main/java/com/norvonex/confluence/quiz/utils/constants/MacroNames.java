/*
 * Macro name strings for quiz settings, course administration and question answers.
 */
package com.norvonex.confluence.quiz.utils.constants;

public final class MacroNames {
    public static final String QUIZ_SETTINGS = "quiz-settings";
    public static final String COURSE_ADMINISTRATION = "course";
    public static final String QUESTION_ANSWERS = "quiz-answers";
}
