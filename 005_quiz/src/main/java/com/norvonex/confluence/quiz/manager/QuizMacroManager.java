/*
 * Reads quiz settings and question data out of page bodies by walking their macros with
 * XhtmlContent.handleMacroDefinitions. Each method builds a conversion context from the page and
 * passes a handler that stores matches in a holder the anonymous class can write to. It then turns
 * the captured macro into a parameter object, a list, a map or rendered view HTML. When the wanted
 * macro is missing, the settings and question lookups fall back to default parameter objects, and
 * the list and map lookups return empty results.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.util.concurrent.atomic.AtomicReference;
import com.norvonex.confluence.quiz.entity.quiz.QuizParams;
import com.norvonex.confluence.quiz.entity.quiz.question.QuestionParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizMacroManager {
    private static final Logger log = LoggerFactory.getLogger(QuizMacroManager.class);

    private PageManager pageManager;
    private XhtmlContent xhtmlContent;

    public QuizMacroManager(PageManager pageManager, XhtmlContent xhtmlContent) {
        this.pageManager = pageManager;
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * A parse failure is logged and returns null, the same as a missing page, rather than default
     * params.
     */
    public QuizParams getQuizParams(long pageId) {
        try {
            return getQuizParams(pageManager.getAbstractPage(pageId));
        } catch (XhtmlException e) {
            log.error("Failed to get quiz params: quizId=" + pageId, e);
            return null;
        }
    }

    /**
     * Returns null for a null page, and default QuizParams when no settings macro is found.
     */
    public QuizParams getQuizParams(ContentEntityObject page) throws XhtmlException {
        if (page == null) {
            return null;
        }
        final AtomicReference<MacroDefinition> atomicMacroDefinition = new AtomicReference<>();
        xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()),
                    new MacroDefinitionHandler() {
                        @Override
                        public void handle(MacroDefinition macroDefinition) {
                            // && binds tighter than ||, so a quiz-settings macro is always taken
                            // and replaces any earlier capture, while share-quiz is taken only
                            // when nothing has been captured yet. Example: share-quiz then
                            // quiz-settings yields quiz-settings. quiz-settings then share-quiz
                            // keeps quiz-settings. Of two quiz-settings macros, the later one
                            // handled wins.
                            if ("quiz-settings".equals(macroDefinition.getName()) ||
                                    "share-quiz".equals(macroDefinition.getName()) && atomicMacroDefinition.get() == null) {
                                atomicMacroDefinition.set(macroDefinition);
                            }
                        }
                    });
        MacroDefinition macro = atomicMacroDefinition.get();
        if (macro == null) {
            return new QuizParams();
        }

        // Values are raw parameter strings, null where the macro lacks the key. They are passed by
        // position, so this order must match the QuizParams constructor.
        return new QuizParams(
            macro.getParameter("labels"),
            macro.getParameter("count"),
            macro.getParameter("target"),
            macro.getParameter("timelimit"),
            macro.getParameter("attempts"),
            macro.getParameter("show-res"),
            macro.getParameter("show-feedback"),
            macro.getParameter("random"),
            macro.getParameter("skip"),
            macro.getParameter("desc"),
            macro.getParameter("authors"),
            macro.getParameter("success-page-id"),
            macro.getParameter("fail-page-id"),
            macro.getParameter("review-page-id"),
            macro.getParameter("questions-order"),
            macro.getParameter("anonymous"),
            macro.getParameter("skip-start-page"),
            macro.getParameter("start-page-id"),
            macro.getParameter("resubmit"),
            macro.getParameter("anonymous-confirmation"),
            macro.getParameter("disable-user-notification"),
            macro.getParameter("disable-take-notification"),
            macro.getParameter("due-date"),
            macro.getParameter("due-days"),
            macro.getParameter("retake-on-fail"),
            macro.getParameter("show-answers"),
            macro.getParameter("enrollment-reminder"),
            macro.getParameter("enrollment-reminder-msg"),
            macro.getParameter("duedate-reminder"),
            macro.getParameter("duedate-reminder-msg"));
    }

    /**
     * Uses the first quiz-answers macro handled and returns default QuestionParams without one.
     * Unlike getQuizParams, page must not be null.
     */
    public QuestionParams getQuestionParam(ContentEntityObject page) throws XhtmlException {
        final AtomicReference<MacroDefinition> atomicMacroDefinition = new AtomicReference<>();
        xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()),
                new MacroDefinitionHandler() {
                    @Override
                    public void handle(MacroDefinition macroDefinition) {
                        if ("quiz-answers".equals(macroDefinition.getName()) && atomicMacroDefinition.get() == null) {
                            atomicMacroDefinition.set(macroDefinition);
                        }
                    }
                });
        MacroDefinition macro = atomicMacroDefinition.get();
        if (macro == null) {
            return new QuestionParams();
        }
        return new QuestionParams(macro.getParameter("random"), macro.getParameter("type"));
    }

    /**
     * Collects the storage-format body of every quiz-answer-variant macro in the order handled.
     * Options are added while the handler runs, so a parse failure is logged and returns whatever
     * was gathered up to that point, possibly nothing.
     */
    public List<String> getAnswersOptions(ContentEntityObject page) {
        final List<String> options = new ArrayList<>();

        ConversionContext context =  new DefaultConversionContext(page.toPageContext());
        try {
            xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), context, new MacroDefinitionHandler() {
                @Override
                public void handle(MacroDefinition macroDefinition) {
                    if ("quiz-answer-variant".equals(macroDefinition.getName())) {
                        options.add(Streamables.writeToString(macroDefinition.getBody().getStorageBodyStream()));
                    }
                }
            });
        } catch (XhtmlException e) {
            log.error("Failed to get answer options: pageId=" + page.getId(), e);
        }

        return options;
    }

    /**
     * A blank macroId returns empty without parsing. Macros that have no id are skipped. If
     * several share the id, the last one handled wins. A parse failure before any match gives an
     * empty Optional.
     */
    public Optional<Map<String, String>> getQuizAnswersReportParams(ContentEntityObject page, final String macroId) {
        if (StringUtils.isBlank(macroId)) {
            return Optional.empty();
        }
        ConversionContext context =  new DefaultConversionContext(page.toPageContext());
        final AtomicReference<Map<String, String>> macroParams = new AtomicReference<>();
        try {
            xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), context, new MacroDefinitionHandler() {
                public void handle(MacroDefinition macroDefinition) {
                   if ("quiz-answers-report".equals(macroDefinition.getName())
                            && macroDefinition.getMacroId().isDefined()) {
                        String currentMacroId = macroDefinition.getMacroId().get().getId();
                        if (currentMacroId.equals(macroId)) {
                            macroParams.set(macroDefinition.getParameters());
                        }
                    }
                }
            });
        } catch (XhtmlException e) {
            log.error("Failed to get quiz results report options: pageId=" + page.getId(), e);
        }

        return Optional.ofNullable(macroParams.get());
    }

    /**
     * Renders the last quiz-questions-report macro handled, using the same context that found it.
     * Parse errors reach the caller.
     */
    public String renderQuestionsReportMacro(ContentEntityObject page) throws XhtmlException {
        ConversionContext context =  new DefaultConversionContext(page.toPageContext());
        AtomicReference<MacroDefinition> macroDefinitionAtomicReference = new AtomicReference<>();
        xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), context,  new MacroDefinitionHandler() {
            @Override
            public void handle(MacroDefinition macroDefinition) {
                if ("quiz-questions-report".equals(macroDefinition.getName())) {
                    macroDefinitionAtomicReference.set(macroDefinition);
                }
            }
        });
        return xhtmlContent.convertMacroDefinitionToView(macroDefinitionAtomicReference.get(), context);
    }
}
