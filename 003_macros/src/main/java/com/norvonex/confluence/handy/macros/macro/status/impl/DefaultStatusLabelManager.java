/*
 * Adds or removes a status-derived label on the Confluence page that holds a status macro. Both
 * public methods go through one shared helper that resolves the page from the macro's page id,
 * builds the label text, and passes the label and page to the action only when the page exists and
 * the label is not empty. The label is the macro's prefix alone, or the prefix plus the status
 * name with punctuation and whitespace turned into underscores when the macro is marked as
 * labeled.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.LabelUtil;
import com.norvonex.confluence.handy.macros.macro.status.StatusLabelManager;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;

import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DefaultStatusLabelManager implements StatusLabelManager {

    private final LabelManager labelManager;
    private final PageManager pageManager;

    public DefaultStatusLabelManager(LabelManager labelManager, PageManager pageManager) {
        this.labelManager = labelManager;
        this.pageManager = pageManager;
    }

    @Override
    public void removeLabel(StatusMacroDto statusMacro, StatusDto status) {
        log.debug("statusMacro = {}, status = {}.", statusMacro, status);
        getPageStatusAndMacroThenProcessLabel(statusMacro, status, pairLabelPage -> {
            String label = pairLabelPage.getLeft();
            AbstractPage page = pairLabelPage.getRight();
            // Removes exactly the label text built for this status, so it must be called with the
            // same status that was used when the label was added.
            labelManager.removeLabel(page, new Label(label));
        });
    }

    @Override
    public void addLabel(StatusMacroDto statusMacro, StatusDto status) {
        log.debug("statusMacro = {}, status = {}.", statusMacro, status);
        getPageStatusAndMacroThenProcessLabel(statusMacro, status, pairLabelPage -> {
            String label = pairLabelPage.getLeft();
            AbstractPage page = pairLabelPage.getRight();
            // Uses the platform label utility to attach the label to the page.
            LabelUtil.addLabel(label, labelManager, page);
        });
    }

    private void getPageStatusAndMacroThenProcessLabel(StatusMacroDto statusMacro,
                                                       StatusDto status,
                                                       Consumer<ImmutablePair<String, AbstractPage>> pairConsumer) {
        // Nothing happens when the macro has no page id or the page cannot be loaded.
        statusMacro.getConfluencePageId()
                .map(pageManager::getAbstractPage)
                .ifPresent(page -> {
                    String label = getLabel(statusMacro, status);
                    // An empty label is skipped, e.g. an unlabeled macro with an empty prefix
                    // changes nothing.
                    if (!label.isEmpty()) {
                        pairConsumer.accept(new ImmutablePair<>(label, page));
                    }
                });
    }

    private String getLabel(StatusMacroDto statusMacro, StatusDto status) {
        if (!statusMacro.isLabeled()) {
            // Without labeling, the label is the prefix only and the status name is ignored.
            return statusMacro.getLabelPrefix();
        }
        String label = statusMacro.getLabelPrefix();
        label += status.getName();
        // Replaces each listed punctuation character and each whitespace character with an
        // underscore, e.g. prefix st_ plus In Review? gives st_In_Review_; the prefix passes
        // through the same replacement.
        label = label.replaceAll("[:;,.?&\\[\\]\\(\\)#\\^\\*@\\!\\s]", "_");
        return label;
    }
}
