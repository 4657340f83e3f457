/*
 * Holds a per-question answer record: the chosen variant texts in insertion order, a type label
 * that starts as "Single choice", and a skipped flag that can only be set through the constructor.
 */
package com.norvonex.confluence.quiz.entity.quiz.answer;

import java.util.ArrayList;
import java.util.List;

public class AnswerVariants {

    private List<String> variants;
    private String type;
    private boolean skipped;

    /**
     * Calls the no-argument constructor first, so the list and the default type are set before
     * skipped.
     */
    public AnswerVariants(boolean skipped) {
        this();
        this.skipped = skipped;
    }

    public AnswerVariants() {
        variants = new ArrayList<String>();
        type = "Single choice";
    }

    public List<String> getVariants() {
        return variants;
    }

    public void addVariant(String variant) {
        variants.add(variant);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSkipped() {
        return skipped;
    }
}
