/*
 * Inserts a macro into a page by rewriting the body of the version the caller names and
 * reconciling it with the latest version. insertMacro first asks MacroInserter to wrap the target
 * in that body, and falls back to the latest body when no target is found there. When the page has
 * moved on, it three-way merges through the first enabled Merger, retrying on the latest body if
 * the merge has conflicts. The chosen storage is saved on the latest page with a translated
 * version comment.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.diffs.MergeResult;
import com.atlassian.confluence.util.diffs.Merger;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class PageUpdater {
    private MacroInserter macroInserter;
    private PageManager pageManager;
    private PluginAccessor pluginAccessor;
    private I18nResolver i18n;

    public PageUpdater(MacroInserter macroInserter, PageManager pageManager, PluginAccessor pluginAccessor,
            I18nResolver i18n) {
        this.macroInserter = macroInserter;
        this.pageManager = pageManager;
        this.pluginAccessor = pluginAccessor;
        this.i18n = i18n;
    }

    public boolean insertMacro(
            long pageId,
            int pageVersion,
            String macroName,
            String containerType,
            String container,
            Integer number,
            Integer tableNumber) throws XMLStreamException, CloneNotSupportedException {

        AbstractPage latestContent = pageManager.getAbstractPage(pageId);
        AbstractPage actualContent = pageManager.getPageByVersion(latestContent, pageVersion);

        // The indices are applied first to the body at pageVersion.
        Map.Entry<String, Boolean> result = macroInserter.addMacro(actualContent.getBodyAsString(), macroName,
                containerType, container, number, tableNumber);

        String storage = result.getKey();
        if (!result.getValue()) { /*macro was not added*/

            result = macroInserter.addMacro(latestContent.getBodyAsString(), macroName,
                    containerType, container, number, tableNumber);

            if (!result.getValue()) { /*macro was not added*/
                return false;
            }
            storage = result.getKey();
        } else if (latestContent.getVersion() != actualContent.getVersion()) {
            List<Merger> mergers = pluginAccessor.getEnabledModulesByClass(Merger.class);

            // With no enabled Merger module, the insertion is given up and false is returned.
            if (mergers.isEmpty()) {
                return false;
            }

            MergeResult mergeResult = mergers.get(0).mergeContent(actualContent.getBodyAsString(),
                    latestContent.getBodyAsString(), storage);

            if (mergeResult.hasConflicts()) {

                // On conflicts the same indices are applied to the latest body, where they can
                // point at a different target if the page changed.
                result = macroInserter.addMacro(latestContent.getBodyAsString(), macroName,
                        containerType, container, number, tableNumber);

                if (!result.getValue()) { /*macro was not added*/
                    return false;
                }
                storage = result.getKey();
            } else {
                storage = mergeResult.getMergedContent();
            }
        }

        // The label key is built from the macro name, e.g.
        // com.norvonex.confluence.plugin.tablefilter.tablefilter.pivot-table.label.
        String comment = i18n.getText("table-filter.inserter.comment",
                new Serializable[]{i18n.getText("com.norvonex.confluence.plugin.tablefilter.tablefilter." + macroName + ".label")});

        // The clone is taken before the body changes, so it keeps the previous state and is passed
        // to saveContentEntity as the prior version. Swapping this line with the next would lose
        // that state.
        ContentEntityObject newContent = (ContentEntityObject) latestContent.clone();
        latestContent.setBodyAsString(storage);
        latestContent.setVersionComment(comment);
        DefaultSaveContext saveContext = new DefaultSaveContext(false, true, false);

        // The save always goes to the latest page object, even when the insertion was made on an
        // older version.
        pageManager.saveContentEntity(latestContent, newContent, saveContext);
        return true;
    }
}
