package com.norvonex.confluence.quiz.entity.quiz.question;

/**
 * Holds how a question is configured: its type, as one of four label constants, and whether its
 * answers are shuffled. Free-text types are never shuffled, whatever the stored flag says.
 */
public class QuestionParams {
    public static final String SINGLE_CHOICE = "Single choice";
    public static final String MULTIPLE_CHOICE = "Multiple choice";
    public static final String FREE_TEXT = "Free text";
    public static final String AUTO_CHECKED_FREE_TEXT = "Free text (checked automatically)";

    private Boolean random;
    private String type;

    public QuestionParams() {
        // With no arguments the question is single choice and shuffled.
        this.random = true;
        this.type = SINGLE_CHOICE;
    }

    public QuestionParams(String random, String type) {
        // A null or blank value means true. Any other text is true only if it reads "true" in any
        // letter case, so "yes" gives false.
        this.random = random == null || random.trim().isEmpty() || Boolean.valueOf(random);
        this.type = type;
    }

    public Boolean getRandom() {
        // A stored true is overridden to false for both free-text types. For example, random
        // "true" with type FREE_TEXT returns false.
        return random && !FREE_TEXT.equals(type) && !AUTO_CHECKED_FREE_TEXT.equals(type);
    }

    public String getType() {
        return type;
    }
}
