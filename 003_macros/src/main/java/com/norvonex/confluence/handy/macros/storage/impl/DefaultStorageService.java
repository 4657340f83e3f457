/*
 * Reads and rewrites the Confluence storage XHTML of pages and comments to find, update and insert
 * the plugin's status, reminder, status-timestamp, excerpt, details and task markup. Read paths
 * parse the storage with XhtmlContent and filter macro definitions by name and "id" parameter, or
 * scan the raw text with a regular expression. Write paths come in two kinds. Parameter edits go
 * through updateParam, which loads the entity by id and saves a new version via PageManager or
 * CommentManager, rewriting the body inside the save callback. Body edits build the new storage
 * string, often through HandyProcessor, and send it to saveNewContentVersion, which posts a
 * version one higher than the given Content through ContentService.
 */
package com.norvonex.confluence.handy.macros.storage.impl;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.FormattedBody;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.editor.EditorConverter;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.diffs.MergeResult;
import com.atlassian.confluence.util.diffs.Merger;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.RenderContext;
import com.norvonex.confluence.handy.macros.storage.HandyWikiStyleRenderer;
import com.norvonex.confluence.handy.macros.storage.StorageService;
import com.norvonex.confluence.handy.macros.storage.transformer.HandyProcessor;
import com.norvonex.confluence.handy.macros.util.ServiceResult;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.atlassian.confluence.api.model.content.ContentRepresentation.STORAGE;
import static com.atlassian.confluence.content.render.xhtml.Streamables.writeToString;
import static java.lang.Boolean.FALSE;

@Component
@Slf4j
public class DefaultStorageService implements StorageService {
    private static final String STATUS_MACRO_NAME = "status-handy";
    private static final String REMINDER_MACRO_NAME = "handy-reminder";
    private static final String STATUS_TIMESTAMP_MACRO_NAME = "handy-status-timestamp";
    /**
     * Captures only the digits between task-id tags, so getNextTaskId can parse every match with
     * Integer.parseInt; a task id holding anything but digits is not matched and is ignored.
     */
    private static final Pattern TASK_ID = Pattern.compile("<ac:task-id>(\\d+)</ac:task-id>");

    private final PageManager pageManager;
    private final HandyProcessor processor;
    private final XhtmlContent xhtmlContent;
    private final CommentManager commentManager;
    private final EditorConverter editConverter;
    private final PluginAccessor pluginAccessor;
    private final ContentEntityManager contentEntityManager;
    private final ContentService contentService;

    public DefaultStorageService(PageManager pageManager, HandyProcessor processor, XhtmlContent xhtmlContent,
                                 CommentManager commentManager, EditorConverter editConverter, PluginAccessor pluginAccessor,
                                 @Qualifier(value = "contentEntityManager") ContentEntityManager contentEntityManager, ContentService contentService) {

        this.pageManager = pageManager;
        this.processor = processor;
        this.xhtmlContent = xhtmlContent;
        this.commentManager = commentManager;
        this.editConverter = editConverter;
        this.pluginAccessor = pluginAccessor;
        this.contentEntityManager = contentEntityManager;
        this.contentService = contentService;
    }

    @Override
    public boolean isStatusMacroPresentInContentStorage(@Nullable ContentEntityObject ceo, int statusMacroId) {
        // The integer id is compared as text against the macro's "id" parameter, so 7 only matches
        // a parameter stored as exactly "7", not "07".
        String rawStatusMacroId = String.valueOf(statusMacroId);
        return isMacroWithIdPresentInContentStorage(STATUS_MACRO_NAME, rawStatusMacroId, ceo);
    }

    @Override
    public boolean isStatusMacroPresentInContentStorage(@Nullable Content content, int statusMacroId) {
        String rawStatusMacroId = String.valueOf(statusMacroId);
        return isMacroWithIdPresentInContentStorage(STATUS_MACRO_NAME, rawStatusMacroId, content);
    }

    @Override
    public boolean isReminderMacroPresentInContentStorage(@Nullable ContentEntityObject ceo, int reminderMacroId) {
        String rawReminderMacroId = String.valueOf(reminderMacroId);
        return isMacroWithIdPresentInContentStorage(REMINDER_MACRO_NAME, rawReminderMacroId, ceo);
    }

    @Override
    public void handleStatusMacroDefinitions(@Nullable ContentEntityObject ceo, MacroDefinitionHandler handler) {
        handleMacroDefinition(STATUS_MACRO_NAME, ceo, handler);
    }

    @Override
    public void handleReminderMacroDefinition(@Nullable ContentEntityObject ceo, MacroDefinitionHandler handler) {
        handleMacroDefinition(REMINDER_MACRO_NAME, ceo, handler);
    }

    /**
     * Rewrites the "id" parameter of the first reminder macro whose id equals id, saving as a
     * minor, event-suppressed edit that keeps the last modifier.
     */
    @Override
    public void updateReminderId(Long pageId, String id, String newId) {
        updateId(pageId, REMINDER_MACRO_NAME, id, newId);
    }

    @Override
    public void replaceStatusMacroIdInContentStorage(long contentId, int currentMacroId, int newMacroId) {
        // Two separate saves run in order: first the status macro's own id, then the statusMacroId
        // of a status-timestamp macro that pointed to the old id, so each call adds two versions
        // to the content.
        String rawCurrentMacroId = Integer.toString(currentMacroId);
        String rawNewMacroId = Integer.toString(newMacroId);
        updateId(contentId, STATUS_MACRO_NAME, rawCurrentMacroId, rawNewMacroId);
        updateStatusMacroIdForStatusTimestamp(contentId, rawCurrentMacroId, rawNewMacroId);
    }

    @Override
    public int updateStatusName(Long pageId, int macroId, String statusName) {
        // Delegates with suppressEvents false, so listeners see the change.
        return updateStatusName(pageId, macroId, statusName, false);
    }

    @Override
    public int updateStatusName(Long pageId, int macroId, String statusName, boolean suppressEvents) {
        String rawMacroId = Integer.toString(macroId);
        // Matches the status macro by "id" and sets its "Status" parameter with notifications on
        // and the last modifier updated; returns the saved version number, or 0 when the id is
        // neither a page nor a comment.
        return updateParam(pageId, STATUS_MACRO_NAME, "id", rawMacroId,
            "Status", statusName, false, true, suppressEvents);
    }

    @Override
    public void updatePPRBody(Content content, int elementId, String date, String colName) {
        // Requires the Content to be expanded with its storage body; the chain throws if body or
        // storage representation is missing.
        String originStorage = content.getBody().get(STORAGE).getValue();
        try {
            ConversionContext context = new DefaultConversionContext(HandyWikiStyleRenderer.getDefaultRenderContext());
            // Every macro is re-serialized by the replacer, but only "details" macros have their
            // body passed to updatePPRDate; if that throws, the error is logged and that macro
            // keeps its old body while the rest of the save goes on.
            String updatedStorage = xhtmlContent.replaceMacroDefinitionsWithString(originStorage, context,
                macroDefinition -> {
                    if ("details".equals(macroDefinition.getName())) {
                        String storage = Streamables.writeToString(macroDefinition.getBody().getStorageBodyStream());
                        try {
                            String body = processor.updatePPRDate(storage, elementId, date, colName);
                            macroDefinition.setBody(RichTextMacroBody.withStorage(Streamables.from(body)));
                        } catch (XMLStreamException e1) {
                            log.error("Failed to process PPR", e1);
                        }
                    }
                    return xhtmlContent.convertMacroDefinitionToStorage(macroDefinition, context);
                });
            // Saved as a normal (non-minor) edit; an XhtmlException while parsing skips the save
            // entirely.
            saveNewContentVersion(content, updatedStorage, false);
        } catch (XhtmlException e) {
            log.error("Can not update storage markup (PPR)", e);
        }
    }

    @Override
    public String getExcerptMacroBodyStorage(ContentEntityObject ceo) {
        // Parsing uses the entity's page context, unlike the macro lookups below, which use a
        // blank render context.
        ConversionContext context = new DefaultConversionContext(ceo.toPageContext());
        try {
            AtomicReference<MacroDefinition> atomicMacroDefinition = new AtomicReference<>();
            // Every excerpt macro found overwrites the reference, so the last one the handler
            // visits is the one returned; the AtomicReference only serves as a mutable holder the
            // lambda can write to.
            xhtmlContent.handleMacroDefinitions(ceo.getBodyAsString(), context,
                macroDefinition -> {
                    if ("excerpt".equals(macroDefinition.getName())) {
                        atomicMacroDefinition.set(macroDefinition);
                    }
                });

            // Returns null both when no excerpt macro exists and, in the catch below, on any parse
            // or stream failure, so callers cannot tell the two apart.
            if (atomicMacroDefinition.get() == null) {
                return null;
            }

            return writeToString(atomicMacroDefinition.get().getBody().getStorageBodyStream());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getNextTaskId(int lastTaskId, Content content) {
        int nextId = lastTaskId + 1; // do not reuse taskIds on this page
        String pageBody = content.getBody().get(STORAGE).getValue();
        Matcher matcher = TASK_ID.matcher(pageBody);
        while (matcher.find()) {
            // Each id found is bumped by one before comparing, so the result is one above the
            // highest id on the page. Example: lastTaskId 3 and ids 2 and 7 on the page give
            // max(4, 3, 8) = 8.
            int thisId = Integer.parseInt(matcher.group(1)) + 1;
            if (thisId > nextId) {
                nextId = thisId;
            }
        }
        return nextId;
    }

    @Override
    public String createNewTaskInContentStorage(int lastTaskId, int nextTaskId,
                                                Content content, String taskSummary) throws XMLStreamException, XhtmlException {
        // This reads the same storage that getNextTaskId scanned; nextTaskId is expected to be
        // unused on the page, which that method ensures when called on this content.
        String pageBody = content.getBody().get(STORAGE).getValue();
        int index = pageBody.indexOf("<ac:task-id>" + lastTaskId + "</ac:task-id>");
        // The new task goes right after the closing tag of the task with lastTaskId; 10 is the
        // length of "</ac:task>". If that task id is missing, indexOf starts from -1 and the
        // insert point follows the first closing task tag; if no closing tag follows, indexOf
        // returns -1 and the text goes at the end of the body.
        int closeIndex = pageBody.indexOf("</ac:task>", index);
        index = closeIndex < 0 ? pageBody.length() : closeIndex + 10;

        ConversionContext context = new DefaultConversionContext(HandyWikiStyleRenderer.getDefaultRenderContext());
        // The summary is converted from editor format to storage before it is wrapped as a task,
        // then converted to view HTML for the return value, so callers get rendered markup rather
        // than storage.
        String storageSummary = editConverter.convert(taskSummary, context);
        String taskStorage = processor.createTask(nextTaskId, storageSummary);
        // The splice is plain string concatenation at the computed offset; no XML parsing checks
        // that the offset lies between elements.
        String newBody = pageBody.substring(0, index) + taskStorage + pageBody.substring(index);
        // Saved as a normal edit, so watchers are notified.
        saveNewContentVersion(content, newBody, false);
        return xhtmlContent.convertStorageToView(storageSummary, context);
    }


    @Override
    public ServiceResult<Boolean> updateDate(Content latestContent, Content actualContent, int elementId,
                                             String date) throws XMLStreamException {
        // The edit is first attempted on actualContent, the version the user acted on;
        // latestContent is the current version the result is saved against.
        String actualContentStorage = actualContent.getBody().get(STORAGE).getValue();
        String latestContentStorage = latestContent.getBody().get(STORAGE).getValue();
        Map.Entry<String, Boolean> result = processor.updateDate(actualContentStorage, elementId, date);
        String storage = result.getKey();
        // A FALSE flag from processor.updateDate means the element was not found or not changed,
        // so the same edit is retried on the latest storage, and failing there gives the
        // "not-inserted" error.
        if (Boolean.FALSE.equals(result.getValue())) {
            result = processor.updateDate(latestContentStorage, elementId, date); // try again
            if (Boolean.FALSE.equals(result.getValue())) {
                return ServiceResult.ERROR("not-inserted");
            }
            storage = result.getKey();
        } else if (latestContent.getVersion() != actualContent.getVersion()) {
            // Only the first enabled Merger module is used; with none installed the call fails
            // with an empty error code and nothing is saved.
            List<Merger> mergers = pluginAccessor.getEnabledModulesByClass(Merger.class);

            if (mergers.isEmpty()) {
                return ServiceResult.ERROR("");
            }

            // The merge takes the actual storage as the common base, the latest storage as one
            // side and the edited storage as the other.
            MergeResult mergeResult = mergers.get(0).mergeContent(actualContentStorage, latestContentStorage, storage);
            if (mergeResult.hasConflicts()) {
                // On a conflict the merge output is dropped and the edit is applied straight to
                // the latest storage, failing with "merge" if the element is not there.
                result = processor.updateDate(latestContentStorage, elementId, date); // try again
                if (Boolean.FALSE.equals(result.getValue())) {
                    return ServiceResult.ERROR("merge");
                }
                storage = result.getKey();
            } else {
                storage = mergeResult.getMergedContent();
            }
        }

        // Always saved against latestContent, so the new version number is latest + 1, and as a
        // minor edit.
        saveNewContentVersion(latestContent, storage, true);
        return ServiceResult.SUCCESS(true);
    }

    @Override
    public void updateTaskDate(Content content, int taskId, int elementId, String date) throws XMLStreamException {
        String originStorage = content.getBody().get(STORAGE).getValue();
        // processor.updateTaskDate throws XMLStreamException to the caller, in which case nothing
        // is saved.
        String updatedStorage = processor.updateTaskDate(originStorage, taskId, elementId, date);
        saveNewContentVersion(content, updatedStorage, false);
    }

    /**
     * Loads the entity by id and picks the manager by runtime type: pages go to PageManager,
     * comments to CommentManager, and any other type or a missing entity returns 0 without saving.
     * The body is rewritten inside the saveNewVersion callback, so the change applies to the copy
     * being saved; an XhtmlException there is only printed and the save still runs with the body
     * unchanged.
     */
    private int updateParam(Long pageId, final String macroName, final String searchParamName, final String searchParamValue,
                            final String paramName, final String newParamValue, final boolean suppressNotifications, final boolean updateLastModifier, final boolean suppressEvents) {
        ContentEntityObject ceo = contentEntityManager.getById(pageId);
        if (ceo instanceof AbstractPage) {
            final AbstractPage page = (AbstractPage) ceo;
            pageManager.saveNewVersion(page, contentToSave -> {
                AbstractPage content = (AbstractPage) contentToSave;
                try {
                    ConversionContext context = new DefaultConversionContext(content.toPageContext());
                    // A new MacroReplacer is built per save, so its found flag starts false and at
                    // most one matching macro in this body is changed.
                    content.setBodyAsString(xhtmlContent.replaceMacroDefinitionsWithString(content.getBodyAsString(), context,
                        new MacroReplacer(context, macroName, searchParamName, searchParamValue, paramName, newParamValue)));
                } catch (XhtmlException e) {
                    e.printStackTrace();
                }
            }, DefaultSaveContext.builder().suppressNotifications(suppressNotifications).updateLastModifier(updateLastModifier).suppressEvents(suppressEvents).build());
            // Read after saveNewVersion returns, so this is the version number the page holds
            // after the save.
            return page.getVersion();
        }

        // A comment takes the same path as a page; only the manager and the cast differ.
        if (ceo instanceof Comment) {
            final Comment comment = (Comment) ceo;
            commentManager.saveNewVersion(comment, contentToSave -> {
                Comment content = (Comment) contentToSave;
                try {
                    ConversionContext context = new DefaultConversionContext(content.toPageContext());
                    content.setBodyAsString(xhtmlContent.replaceMacroDefinitionsWithString(content.getBodyAsString(), context,
                        new MacroReplacer(context, macroName, searchParamName, searchParamValue, paramName, newParamValue)));
                } catch (XhtmlException e) {
                    e.printStackTrace();
                }
            }, DefaultSaveContext.builder().suppressNotifications(suppressNotifications).updateLastModifier(updateLastModifier).suppressEvents(suppressEvents).build());
            return ceo.getVersion();
        }
        return 0;
    }

    private void saveNewContentVersion(Content content, String storage, boolean suppressNotifications) {
        // Only the storage representation is sent; other body representations on the original
        // Content are not carried into the update.
        ContentBody newContentBody = ContentBody.contentBodyBuilder()
            .content(content)
            .representation(STORAGE)
            .value(storage)
            .build();

        // Only the direct parent is sent as ancestor; for ancestors [A, B, C], the list sent is
        // [C].
        List<Content> newContentAncestors = getOnlyLastParentAsAncestorsIfExist(content);

        // Title, space, status and type are copied from the input so the update changes only the
        // body and version.
        Content newContent = Content.builder(content.getType(), content.getId())
            .title(content.getTitle())
            .space(content.getSpace())
            .status(content.getStatus())
            .body(newContentBody)
            .ancestors(newContentAncestors)
            .version(Version.builder()
                .minorEdit(suppressNotifications)
                .number(content.getVersion().getNumber() + 1)
                .message("")
                .build())
            .build();
        // Sent with an empty version message; minorEdit is true only when the caller asked to
        // suppress notifications.
        contentService.update(newContent);
    }

    private static List<Content> getOnlyLastParentAsAncestorsIfExist(Content content) {
        List<Content> contentAncestors = content.getAncestors();
        if (!contentAncestors.isEmpty()) {
            Content father = contentAncestors.get(contentAncestors.size() - 1);
            return Collections.singletonList(father);
        }
        return Collections.emptyList();
    }

    private boolean isMacroWithIdPresentInContentStorage(
        String macroName,
        String parameterIdValue,
        Content content
    ) {
        // Each step of the chain turns a null content, body map, storage entry or value into the
        // FALSE fallback instead of throwing.
        return Optional.ofNullable(content)
            .map(Content::getBody)
            .map(bodyByRepresentation -> bodyByRepresentation.get(STORAGE))
            .map(FormattedBody::getValue)
            .map(contentStorage -> {
                List<MacroDefinition> macroDefinitions = new LinkedList<>();
                handleMacroDefinitionsFromStorage(macroName, contentStorage, content.getId().asLong(),
                    macroDefinitions::add);
                // Collects all valid macros with the given name, then checks whether any has an
                // "id" parameter equal to the requested value; a macro without "id" never matches.
                return macroDefinitions.stream()
                    .anyMatch(macroDefinition -> parameterIdValue.equals(macroDefinition.getParameters().get("id")));
            }).orElse(FALSE);
    }

    private boolean isMacroWithIdPresentInContentStorage(
        String macroName,
        String parameterIdValue,
        @Nullable ContentEntityObject ceo
    ) {
        // Same check as the Content overload, but the storage string comes directly from the
        // entity body.
        return Optional.ofNullable(ceo)
            .map(ContentEntityObject::getBodyAsString)
            .map(contentStorage -> {
                List<MacroDefinition> macroDefinitions = new LinkedList<>();
                handleMacroDefinitionsFromStorage(macroName, contentStorage, ceo.getId(),
                    macroDefinitions::add);
                return macroDefinitions.stream()
                    .anyMatch(macroDefinition -> parameterIdValue.equals(macroDefinition.getParameters().get("id")));
            }).orElse(FALSE);
    }

    private void handleMacroDefinitionsFromStorage(
        String macroName,
        String contentStorage,
        long contentEntityId,
        final MacroDefinitionHandler handler
    ) {
        // Parses with a fresh, empty RenderContext, since only macro definitions are needed and
        // nothing is rendered.
        ConversionContext conversionContext = new DefaultConversionContext(new RenderContext());
        try {
            xhtmlContent.handleMacroDefinitions(contentStorage, conversionContext,
                macroDefinition -> {
                    // Invalid macro definitions are skipped even when the name matches.
                    if (macroDefinition.isValid() && macroName.equals(macroDefinition.getName())) {
                        handler.handle(macroDefinition);
                    }
                });
        } catch (Exception e) {
            // Any parse error is logged and swallowed, so handlers may have seen only the macros
            // read before the failure, and lookups then answer from that partial list.
            log.error("Failed to extract macro {} from content id = {}", macroName, contentEntityId, e);
        }
    }

    private void updateStatusMacroIdForStatusTimestamp(Long pageId, String oldStatusMacroId, String newStatusMacroId) {
        // Targets status-timestamp macros whose statusMacroId equals the old id and sets it to the
        // new id; notifications and events are suppressed and the last modifier is kept.
        updateParam(pageId, STATUS_TIMESTAMP_MACRO_NAME, "statusMacroId", oldStatusMacroId,
            "statusMacroId", newStatusMacroId, true, false, true);
    }

    private void updateId(Long pageId, String macroName, String id, String newId) {
        // Search and replace both use the "id" parameter, saved silently without changing the last
        // modifier.
        updateParam(pageId, macroName, "id", id, "id", newId, true, false, true);
    }

    private void handleMacroDefinition(String macroName, @Nullable ContentEntityObject ceo, MacroDefinitionHandler handler) {
        // The contains check is a cheap text prefilter: a body without the macro name anywhere is
        // never parsed, and a body that merely mentions the name is still parsed and filtered by
        // the exact name.
        Optional.ofNullable(ceo)
            .map(ContentEntityObject::getBodyAsString)
            .filter(storage -> storage.contains(macroName))
            .ifPresent(storage -> handleMacroDefinitionsFromStorage(macroName, storage, ceo.getId(), handler));
    }

    /**
     * Used as the callback for replaceMacroDefinitionsWithString; it is called once per macro in
     * document order and must return that macro's storage markup, changed or not.
     */
    private class MacroReplacer implements MacroDefinitionReplacer {

        ConversionContext context;
        String macroName;
        String searchParamName;
        String searchParamValue;
        String newParam;
        /**
         * Set once per instance from a reflection scan of MacroDefinition's declared methods; when
         * true, both the plain and typed parameter are written.
         */
        boolean isNew;
        String paramName;
        /**
         * Becomes true after the first match so later macros with the same search value keep their
         * old parameters.
         */
        boolean found;

        public MacroReplacer(ConversionContext context, String macroName, String searchParamName, String searchParamValue,
                             String paramName, String newParamValue) {
            this.context = context;
            this.macroName = macroName;
            this.searchParamName = searchParamName;
            this.searchParamValue = searchParamValue;
            this.newParam = newParamValue;
            this.paramName = paramName;
            isNew = false;
            // newer Confluence versions expose setTypedParameter, which has to be updated as well
            for (Method method : MacroDefinition.class.getDeclaredMethods()) {
                if ("setTypedParameter".equals(method.getName())) {
                    isNew = true;
                    break;
                }
            }
            found = false;
        }

        @Override
        public String replace(MacroDefinition macroDefinition) throws XhtmlException {
            // A macro matches only if its name and the value of searchParamName both equal the
            // search values; a missing parameter never equals searchParamValue.
            if (!found && macroName.equals(macroDefinition.getName())
                && searchParamValue.equals(macroDefinition.getParameters().get(searchParamName))) {
                if (isNew) {
                    macroDefinition.setParameter(paramName, newParam);
                    macroDefinition.setTypedParameter(paramName, newParam);
                } else {
                    // In this branch the map from getParameters is changed and passed back through
                    // setParameters.
                    Map<String, String> params = macroDefinition.getParameters();
                    params.put(paramName, newParam);
                    macroDefinition.setParameters(params);
                }
                found = true;
            }
            // Every macro is converted back to storage, matched or not, because the returned
            // string replaces the macro in the body.
            return xhtmlContent.convertMacroDefinitionToStorage(macroDefinition, context);
        }
    }
}
