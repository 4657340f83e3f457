/*
 * Shows one answered question for review, taking the quiz id, user id and attempt from plain
 * request parameters. getMailParams builds MailParams holding only qid and uid, and it stores the
 * attempt in the inherited field as a side effect. That means it must run before anything reads
 * attempt. Page bodies are turned into view format by the injected converter.
 */
package com.norvonex.confluence.quiz.action.quiz;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.pages.AbstractPage;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.entity.quiz.answer.AnsweredQuestion;

import java.util.Map;

public class ReviewQuestionAction extends DefaultAnsweredQuestionAction {
    private FormatConverter converter;

    public void setConverter(FormatConverter converter) {
        this.converter = converter;
    }

    @Override
    protected MailParams getMailParams() {
        Map<String, String[]> params = getParams();
        Long qid = Long.valueOf(params.get("qid")[0]);
        Integer uid = Integer.valueOf(params.get("uid")[0]);
        attempt = Long.valueOf(params.get("attempt")[0]);
        return new MailParams(qid, uid, null, null, null);
    }

    /**
     * Access depends only on the viewer's Confluence view permission for the quiz, not on who took
     * it.
     */
    protected boolean canView(Long qid) {
        return confluencePermissionHelper.canView(qid);
    }

    @Override
    protected String getPageBody(AbstractPage page) {
        return converter.convertToViewFormat(page.getBodyAsString(), page.toPageContext());
    }

    @Override
    public AnsweredQuestion getQuestion() {
        return question;
    }
}
