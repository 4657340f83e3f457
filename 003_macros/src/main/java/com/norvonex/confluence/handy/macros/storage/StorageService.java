/*
 * Declares the operations that read and rewrite Confluence content storage for status, reminder,
 * task and PPR macros: presence checks by numeric id, callbacks over matching macro definitions,
 * in-place id, name, date and body updates, and excerpt and task-id lookups. Presence checks and
 * definition handlers accept null content.
 */
package com.norvonex.confluence.handy.macros.storage;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.norvonex.confluence.handy.macros.util.ServiceResult;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

public interface StorageService {

    /**
     * Two overloads take the same check for either the persistent entity or the API content model.
     */
    boolean isStatusMacroPresentInContentStorage(@Nullable ContentEntityObject content, int statusId);

    boolean isStatusMacroPresentInContentStorage(@Nullable Content content, int statusId);

    boolean isReminderMacroPresentInContentStorage(@Nullable ContentEntityObject content, int reminderId);

    void handleStatusMacroDefinitions(@Nullable ContentEntityObject content, MacroDefinitionHandler macroDefinitionHandler);

    void handleReminderMacroDefinition(@Nullable ContentEntityObject content, MacroDefinitionHandler macroDefinitionHandler);

    void updateReminderId(Long contentId, String oldSourceUUID, String newSourceUUID);

    void replaceStatusMacroIdInContentStorage(long contentId, int oldStatusId, int newStatusId);

    int updateStatusName(Long contentId, int statusId, String name);

    /**
     * Overload of the three-argument form with an added total flag; both return an int.
     */
    int updateStatusName(Long contentId, int statusId, String name, boolean total);

    void updatePPRBody(Content content, int pprId, String newBody, String contentId);

    String getExcerptMacroBodyStorage(ContentEntityObject content);

    int getNextTaskId(int pprId, Content content);

    /**
     * Task creation and date updates declare XMLStreamException, so callers must handle storage
     * parse failures themselves.
     */
    String createNewTaskInContentStorage(int testId, int taskId, Content content, String currentUser) throws XMLStreamException, XhtmlException;

    ServiceResult<Boolean> updateDate(Content content, Content originContent, int testId, String dueDate) throws XMLStreamException;

    void updateTaskDate(Content content, int taskId, int testId, String date) throws XMLStreamException;
}
