/*
 * Inserts an inline talk into a page body and saves the result as a new version. insertTalk asks
 * TalkProcessor to place a talk macro into the body of the version the client viewed. When that
 * version is older than the latest, it carries the edit forward with the first enabled Merger
 * module, and falls back to inserting straight into the latest body. insertSuggestion instead
 * wraps a text selection in an inline comment marker through MarkSelectionModifier. Expected
 * misses are reported through the status strings below.
 */
package com.norvonex.confluence.talk.manager;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.highlight.SelectionModificationException;
import com.atlassian.confluence.plugins.highlight.model.TextSearch;
import com.atlassian.confluence.plugins.highlight.model.XMLModification;
import com.atlassian.confluence.plugins.highlight.service.MarkSelectionModifier;
import com.atlassian.confluence.util.diffs.MergeResult;
import com.atlassian.confluence.util.diffs.Merger;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.norvonex.confluence.talk.ao.service.TalkSettingsService;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.transformer.InsertTalkResult;
import com.norvonex.confluence.talk.transformer.TalkProcessor;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class InsertManager {
    /**
     * Status strings returned to callers. MERGE_FAILED means no merger module is enabled.
     * MERGE_CONFLICT means a conflicting merge was retried on the latest body and still not
     * inserted.
     */
    public static final String NOT_INSERTED = "not-inserted";
    public static final String MERGE_CONFLICT = "merge";
    public static final String MERGE_FAILED = "merge-failed";
    public static final String SUCCESS = "success";
    /**
     * Empty marker element whose ac:ref is filled in with the comment id by String.format.
     * insertSuggestion passes it as the modification for the matched selection.
     */
    public static final String MARKER = "<ac:inline-comment-marker ac:ref=\"%s\"></ac:inline-comment-marker>";
    private TalkProcessor processor;
    private PluginAccessor pluginAccessor;
    private PageManager pageManager;
    private I18nResolver i18n;
    private MarkSelectionModifier selectionModifier;
    private TalkSettingsService talkSettingsService;

    public InsertManager(TalkProcessor processor,
                         PluginAccessor pluginAccessor,
                         PageManager pageManager,
                         I18nResolver i18n,
                         MarkSelectionModifier selectionModifier, TalkSettingsService talkSettingsService) {
        this.processor = processor;
        this.pluginAccessor = pluginAccessor;
        this.pageManager = pageManager;
        this.i18n = i18n;
        this.selectionModifier = selectionModifier;
        this.talkSettingsService = talkSettingsService;
    }

    public String insertTalk(
            AbstractPage latestContent,
            Integer pageVersion,
            Integer elementId,
            Integer lineBreakId,
            String prevText,
            String nextText,
            Comment comment
    ) throws XhtmlException, XMLStreamException {
        // This is the version the client loaded, so elementId, lineBreakId and the neighbouring
        // texts refer to this body.
        AbstractPage actualContent = pageManager.getPageByVersion(latestContent, pageVersion);
        InsertTalkResult insertTalkResult = processor.addTalkMacro(actualContent.getBodyAsString(), comment.getId(), elementId, lineBreakId, prevText, nextText);
        String storage = insertTalkResult.getNewStorage();
        // Inserting into the viewed version failed, so the insert is retried on the latest body.
        // No merge is needed then, because that result is already based on the latest version.
        if (!insertTalkResult.isInserted()) {
            insertTalkResult = processor.addTalkMacro(latestContent.getBodyAsString(), comment.getId(), elementId, lineBreakId, prevText, nextText);
            if (!insertTalkResult.isInserted()) {
                return NOT_INSERTED;
            }
            storage = insertTalkResult.getNewStorage();
        } else {
            // Only an older viewed version needs a merge. For example, a client viewing version 4
            // while the page is at 6 gives a three-way merge of the version 4 body, the version 6
            // body and the edited version 4 body.
            if (latestContent.getVersion() != actualContent.getVersion()) {
                List<Merger> mergers = pluginAccessor.getEnabledModulesByClass(Merger.class);
                if (mergers.isEmpty()) {
                    return MERGE_FAILED;
                } else {
                    MergeResult mergeResult = mergers.get(0).mergeContent(actualContent.getBodyAsString(), latestContent.getBodyAsString(), storage);
                    if (mergeResult.hasConflicts()) {
                        // On conflict the merge result is dropped, and the macro is inserted into
                        // the latest body alone.
                        insertTalkResult = processor.addTalkMacro(latestContent.getBodyAsString(), comment.getId(), elementId, lineBreakId, prevText, nextText);
                        if (!insertTalkResult.isInserted()) {
                            return MERGE_CONFLICT;
                        }
                        storage = insertTalkResult.getNewStorage();
                    } else {
                        storage = mergeResult.getMergedContent();
                    }
                }
            }
        }

        // The clone is taken before the body is overwritten, so it keeps the previous body and
        // serves as the original passed to saveContentEntity.
        ContentEntityObject newContent = (ContentEntityObject) latestContent.clone();
        latestContent.setBodyAsString(storage);

        // The space setting decides how the save appears. With revisions enabled, the version
        // comment is localized, the last modifier is updated and events fire. Otherwise events are
        // suppressed. Notifications are suppressed in both cases.
        boolean isRevisionsEnabled = talkSettingsService.isRevisionsEnabled(latestContent.getSpaceKey());
        if (isRevisionsEnabled) {
            latestContent.setVersionComment(i18n.getText("com.norvonex.confluence.talk.insert.page.version.comment"));
        } else {
            latestContent.setVersionComment(latestContent.getVersionComment());
        }

        DefaultSaveContext saveContext = DefaultSaveContext.builder()
                .suppressNotifications(true)
                .updateLastModifier(isRevisionsEnabled)
                .suppressEvents(!isRevisionsEnabled)
                .build();
        pageManager.saveContentEntity(latestContent, newContent, saveContext);
        return SUCCESS;
    }

    /**
     * originalSelection, numMatches and matchIndex pick which occurrence of the text is wrapped.
     * lastFetchTime is handed on to the modifier together with the content id.
     */
    public String insertSuggestion(
            AbstractPage latestContent,
            Comment comment,
            Integer numMatches,
            Integer matchIndex,
            Long lastFetchTime,
            String originalSelection
    ) throws SelectionModificationException, SAXException {

        // Captured before modify so that the page's version comment can be set back afterwards.
        String lastComment = latestContent.getVersionComment();
        TextSearch textSearch = new TextSearch(originalSelection, numMatches, matchIndex);
        boolean res = selectionModifier.modify(
                latestContent.getId(),
                lastFetchTime,
                textSearch,
                new XMLModification(String.format(MARKER, comment.getId()))
        );
        // Any false result from the modifier is reported as NOT_INSERTED.
        if (!res) {
            return InsertManager.NOT_INSERTED;
        }
        latestContent.setVersionComment(lastComment);
        return SUCCESS;
    }
}
