/*
 * Holds statistics for one question category: its id, display name and the per-question stats
 * added to it. A missing category still yields an object with id 0 and an empty name.
 */
package com.norvonex.confluence.quiz.entity.quiz.question;

import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;
import com.norvonex.confluence.quiz.entity.AbstractStats;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

@Getter
public class CategoryStats extends AbstractStats {

    private int id;
    private String name;
    private List<QuestionStats> stats = new ArrayList<>();

    /**
     * A null category gives id 0 and an empty name. A category whose name is null also gets an
     * empty name, so callers never receive a null name.
     */
    public CategoryStats(QuestionCategory category) {
        if (category == null) {
            id = 0;
            name = "";
        } else {
            id = category.getID();
            name = StringUtils.defaultString(category.getName());
        }
    }

    /**
     * Appends in call order with no duplicate check, so adding the same stat twice lists it twice.
     */
    public void addQuestionStats(QuestionStats stat) {
        stats.add(stat);
    }
}
