/*
 * Rewrites parameters of named macros in a page's stored body and saves the result as a new page
 * version. Each public method loads the page inside a TransactionTemplate and passes a
 * modification to PageManager.saveNewVersion. That modification runs XhtmlContent over the body
 * with a replacer that sets the given parameters on every macro whose name matches.
 * updateQuizPageParams chains two such passes for a page created from a blueprint.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateMacroManager {

    private static final Logger log = LoggerFactory.getLogger(UpdateMacroManager.class);

    private PageManager pageManager;
    private XhtmlContent xhtmlContent;
    private QuizServicePageManager quizServicePageManager;
    private TransactionTemplate transactionTemplate;

    public UpdateMacroManager(PageManager pageManager, XhtmlContent xhtmlContent,
                              QuizServicePageManager quizServicePageManager, TransactionTemplate transactionTemplate) {
        this.pageManager = pageManager;
        this.xhtmlContent = xhtmlContent;
        this.quizServicePageManager = quizServicePageManager;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * All macros with this name on the page get the same parameters; a page with no such macro
     * still gets a new version, with each macro written back through the replacer.
     */
    public void updateParams(Long pageId, String name, Map<String, String> params) {
        transactionTemplate.execute(() -> {
            AbstractPage page = pageManager.getAbstractPage(pageId);
            pageManager.saveNewVersion(page, new Modification<AbstractPage>() {
                @Override
                public void modify(AbstractPage content) {
                    try {
                        ConversionContext context = new DefaultConversionContext(content.toPageContext());
                        content.setBodyAsString(xhtmlContent.replaceMacroDefinitionsWithString(content.getBodyAsString(), context, new MacroParamsReplacer(context, name, params)));
                    } catch (XhtmlException e) {
                        log.error("Failed to update quiz settings", e);
                    }
                }
            }, new DefaultSaveContext(true, true, false));
            return null;
        });
    }

    /**
     * The settings pass runs first and its output feeds the answers-report pass, so both edits
     * land in one saved version; the report's quizzes parameter is set to this page's own id.
     */
    public void updateQuizPageParams(BlueprintPageCreateEvent event, final Map<String, String> additionalQuizParams) {
        transactionTemplate.execute(() -> {
            AbstractPage page = pageManager.getAbstractPage(event.getPage().getId());
            pageManager.saveNewVersion(page, content -> {
                try {
                    ConversionContext context = new DefaultConversionContext(content.toPageContext());
                    String pageBody = updateQuizSettingsMacroParams(page.getBodyAsString(), context, additionalQuizParams);
                    pageBody = updateQuizAnswersReportMacroParams(pageBody, context, page.getIdAsString());
                    content.setBodyAsString(pageBody);
                } catch (XhtmlException e) {
                    log.error("Failed to update quiz settings", e);
                }
            }, new DefaultSaveContext(true, true, false));
            return null;
        });
    }

    private String updateQuizSettingsMacroParams(String pageBody, ConversionContext context, Map<String, String> params) throws XhtmlException {
        return updateMacroParams("quiz-settings", pageBody, context, params);
    }

    private String updateQuizAnswersReportMacroParams(String pageBody, ConversionContext context, String quizzesIds) throws XhtmlException {
        // A page id such as 12345 becomes quizzes=12345, so the report macro receives the id of
        // the page it sits on.
        Map<String, String> additionalQuizAnswerReportParams = new HashMap<>();
        additionalQuizAnswerReportParams.put("quizzes", quizzesIds);
        return updateMacroParams("quiz-answers-report", pageBody, context, additionalQuizAnswerReportParams);
    }

    private String updateMacroParams(String macroName, String pageBody, ConversionContext context, Map<String, String> params) throws XhtmlException {
        return xhtmlContent.replaceMacroDefinitionsWithString(pageBody, context, new MacroParamsReplacer(context, macroName, params));
    }

    /**
     * Called by XhtmlContent once per macro in the body; the returned storage XHTML takes that
     * macro's place, so non-matching macros are written back unchanged.
     */
    private class MacroParamsReplacer implements MacroDefinitionReplacer {

        protected ConversionContext context;

        private String name;
        private Map<String, String> params;

        public MacroParamsReplacer(ConversionContext context, String name, Map<String, String> params) {
            this.context = context;
            this.name = name;
            this.params = params;
        }

        @Override
        public String replace(MacroDefinition macroDefinition) throws XhtmlException {
            // Names compare exactly, so case must match; given keys overwrite existing values, and
            // parameters not in the map are left as they are.
            if (name.equals(macroDefinition.getName())) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Each value is set both as a plain and as a typed parameter so the two views
                    // of the macro agree.
                    macroDefinition.setParameter(param.getKey(), param.getValue());
                    macroDefinition.setTypedParameter(param.getKey(), param.getValue());
                }
            }
            return xhtmlContent.convertMacroDefinitionToStorage(macroDefinition, context);
        }
    }
}
