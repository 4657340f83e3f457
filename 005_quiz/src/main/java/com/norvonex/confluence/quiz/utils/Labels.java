package com.norvonex.confluence.quiz.utils;

/**
 * The labels that mark courses, questions and quizzes; each constant's name is the label.
 */
public enum Labels {
    /**
     * Renaming a constant changes the label it stands for.
     */
    course,
    question,
    quiz
}
