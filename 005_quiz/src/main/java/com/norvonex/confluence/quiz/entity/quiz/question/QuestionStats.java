/*
 * Pairs a question page with its creation text and its question parameters. It inherits the shared
 * stats base and orders itself by page title.
 */
package com.norvonex.confluence.quiz.entity.quiz.question;

import com.atlassian.confluence.pages.AbstractPage;
import com.norvonex.confluence.quiz.entity.AbstractStats;

public class QuestionStats extends AbstractStats implements Comparable<QuestionStats> {

    private AbstractPage page;
    private String created;
    private QuestionParams params;

    public QuestionStats(AbstractPage page, String created, QuestionParams params) {
        this.page = page;
        this.created = created;
        this.params = params;
    }

    public AbstractPage getPage() {
        return page;
    }

    public String getCreated() {
        return created;
    }

    public QuestionParams getParams() {
        return params;
    }

    @Override
    public int compareTo(QuestionStats stats) {
        AbstractPage statsPage = stats.getPage();
        return page.getDisplayTitle().compareToIgnoreCase(statsPage.getDisplayTitle());
    }
}
