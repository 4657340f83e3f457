/*
 * Reads and rewrites macro definitions in page storage bodies through XhtmlContent. removeMacros
 * strips the plugin's listed macros but keeps their bodies. updateId and updateParams change
 * parameters of matching macros and save a new version only when the body text changed.
 * getMacroIds lists id parameters, and the excerpt methods find a named table-excerpt and render
 * its body. Inner replacer and updater classes decide, one macro definition at a time, what is
 * written back.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.util.concurrent.atomic.AtomicReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacroManager {

    private static final Logger log = LoggerFactory.getLogger(MacroManager.class);
    /**
     * Macros that removeMacros unwraps.
     */
    private static final List<String> macroNames = Lists.newArrayList("table-filter", "pivot-table", "table-chart", "table-joiner",
        "table-excerpt", "table-excerpt-include");
    /**
     * Macros whose id parameter getMacroIds collects; the two excerpt macros are left out.
     */
    private static final List<String> macroWithIdNames = Lists.newArrayList("table-filter", "pivot-table",
        "table-chart", "table-joiner");

    private PageManager pageManager;
    private XhtmlContent xhtmlContent;

    public MacroManager(PageManager pageManager, XhtmlContent xhtmlContent) {
        this.pageManager = pageManager;
        this.xhtmlContent = xhtmlContent;
    }

    public void removeMacros(Long pageId) {
        final AbstractPage page = pageManager.getAbstractPage(pageId);
        // The body is rewritten inside the Modification, on the content instance the save hands
        // in.
        pageManager.saveNewVersion(page, new Modification<AbstractPage>() {
            @Override
            public void modify(AbstractPage content) {

                try {
                    ConversionContext context = new DefaultConversionContext(content.toPageContext());
                    // Each macro is replaced by the string TableMacroRemover returns for it. If
                    // conversion throws, the error is logged and the body is not set.
                    content.setBodyAsString(xhtmlContent.replaceMacroDefinitionsWithString(content.getBodyAsString(),
                        context, new TableMacroRemover(context)));
                } catch (XhtmlException e) {
                    log.error("Failed to remove Table Filter macros", e);
                }
            }
        }, new DefaultSaveContext(true, false, true));

    }

    /**
     * Returns the view HTML of the table-excerpt named name on ceo. It returns null when there is
     * no such excerpt, when the excerpt holds an include pointing back at itself, or when anything
     * throws. Before rendering, it stores the excerpt's storage body and name as context
     * properties, so code run during the conversion can read them.
     */
    public String getExcerptMacroBody(final ContentEntityObject ceo, final String name, ConversionContext context) {
        try {
            String body = getExcerptMacroBodyStorage(ceo.getBodyAsString(), name, context);
            if (body == null) {
                return null;
            }

            // Stays null until the handler finds a self-include; only whether it was set matters.
            final AtomicReference<Boolean> hasItself = new AtomicReference<Boolean>();
            xhtmlContent.handleMacroDefinitions(body, context, new MacroDefinitionHandler() {
                @Override
                public void handle(MacroDefinition macroDefinition) {
                    // The test reads as: name matches AND ((type is missing or "this", AND
                    // copytable is "true") OR page equals ceo's title). For example, an include
                    // named "sales" with no type and copytable "true", inside excerpt "sales",
                    // matches, so null is returned instead of rendering.
                    if ("table-excerpt-include".equals(macroDefinition.getName())
                        && name.equals(macroDefinition.getParameters().get("name")) &&
                        (
                            "this".equals(
                                StringUtils.defaultString((String) macroDefinition.getParameters().get("type"), "this")
                            ) && Boolean.valueOf((String) macroDefinition.getParameters().get("copytable"))
                                ||
                                ceo.getTitle().equals(macroDefinition.getParameters().get("page"))
                        )) {
                        hasItself.set(true);
                    }
                }
            });

            if (hasItself.get() != null) {
                return null;
            }

            context.setProperty("table-excerpt-include-body", body);
            context.setProperty("table-excerpt-name", name);
            return xhtmlContent.convertStorageToView(body, context);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the storage body of the table-excerpt named name in body. It returns null when none
     * matches or parsing fails. If several share the name, the last one the handler sees wins,
     * since each match overwrites the holder.
     */
    public String getExcerptMacroBodyStorage(final String body, final String name, ConversionContext context) {
        try {
            final AtomicReference<MacroDefinition> atomicMacroDefinition = new AtomicReference<MacroDefinition>();
            xhtmlContent.handleMacroDefinitions(body, context, new MacroDefinitionHandler() {
                @Override
                public void handle(MacroDefinition macroDefinition) {
                    if ("table-excerpt".equals(macroDefinition.getName())
                        && name.equals(macroDefinition.getParameters().get("name"))) {
                        atomicMacroDefinition.set(macroDefinition);
                    }
                }
            });

            if (atomicMacroDefinition.get() == null) {
                return null;
            }

            return Streamables.writeToString((atomicMacroDefinition.get()).getBody().getStorageBodyStream());

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives id to the first name macro that has no id yet, in the order the updater visits them. A
     * new version is saved only if that changed the body. pageId must parse as a long, and nothing
     * happens when getPage returns null.
     */
    public void updateId(String pageId, final String name, String id) throws Exception {
        final AbstractPage page = getPage(pageId);
        if (page != null) {
            ConversionContext context = new DefaultConversionContext(page.toPageContext());
            final String newContent = xhtmlContent.updateMacroDefinitions(page.getBodyAsString(), context,
                new TableMacroIdReplacer(context, name, id));

            // Comparing the strings skips the save when no macro matched.
            if (!page.getBodyAsString().equals(newContent)) {
                pageManager.saveNewVersion(page, new Modification<AbstractPage>() {
                    @Override
                    public void modify(AbstractPage content) {
                        content.setBodyAsString(newContent);
                    }
                }, new DefaultSaveContext(true, false, true));
            }
        }
    }

    /**
     * Sets every entry of params on each name macro whose id parameter equals id, and saves only
     * when the body changed.
     */
    public void updateParams(String pageId, final String name, final String id, final Map<String, String> params)
        throws XhtmlException {
        final AbstractPage page = getPage(pageId);
        ConversionContext context = new DefaultConversionContext(page.toPageContext());
        final String newContent = xhtmlContent.updateMacroDefinitions(page.getBodyAsString(), context,
            new TableMacroParamsReplacer(context, name, id, params));

        if (!page.getBodyAsString().equals(newContent)) {
            pageManager.saveNewVersion(page, new Modification<AbstractPage>() {
                @Override
                public void modify(AbstractPage content) {
                    content.setBodyAsString(newContent);
                }
            }, new DefaultSaveContext(true, false, true));
        }
    }

    public List<String> getMacroIds(Long pageId) {
        final List<String> ids = new ArrayList<String>();

        AbstractPage page = pageManager.getAbstractPage(pageId);
        // A missing page, a deleted page and a non-latest version all give an empty list.
        if (page == null || page.isDeleted() || !page.isLatestVersion()) {
            return ids;
        }

        ConversionContext context = new DefaultConversionContext(page.toPageContext());

        final MacroDefinitionHandler idHandler = new MacroDefinitionHandler() {
            @Override
            public void handle(MacroDefinition macroDefinition) {
                if (macroWithIdNames.contains(macroDefinition.getName())) {
                    ids.add(macroDefinition.getParameter("id"));
                }
            }
        };

        // On a parse failure, any ids collected before it are still returned.
        try {
            xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), context, idHandler);
        } catch (XhtmlException e) {
            log.error("Failed to get macro ids", e);
        }
        return ids;
    }

    protected AbstractPage getPage(String pageId) {
        return pageManager.getAbstractPage(Long.parseLong(pageId));
    }

    /**
     * Reuses the parent's fields but replaces update entirely. It matches an existing id instead
     * of a missing one and never clears id, so every matching macro is changed.
     */
    private class TableMacroParamsReplacer extends TableMacroIdReplacer {
        private Map<String, String> params;

        public TableMacroParamsReplacer(
            ConversionContext context,
            String name,
            String id,
            Map<String, String> params) {

            super(context, name, id);
            this.params = params;
        }

        @Override
        public MacroDefinition update(MacroDefinition macroDefinition) {
            if (name.equals(macroDefinition.getName())
                    && id.equals(macroDefinition.getParameters().get("id"))) {

                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Each value is set both as a plain and as a typed parameter, as
                    // TableMacroIdReplacer does.
                    macroDefinition.setParameter(param.getKey(), param.getValue());
                    macroDefinition.setTypedParameter(param.getKey(), param.getValue());
                }
            }
            return macroDefinition;
        }
    }


    /**
     * Keeps state across a pass: after the first assignment id becomes empty, and the isEmpty test
     * then turns off the rest of the pass. With two id-less table-filter macros and id "f1", only
     * the first gets "f1". An empty id from the caller matches nothing, and a fresh instance is
     * needed for each pass.
     */
    private class TableMacroIdReplacer implements MacroDefinitionUpdater {
        protected ConversionContext context;
        protected String name;
        protected String id;

        public TableMacroIdReplacer(ConversionContext context, String name, String id) {
            this.context = context;
            this.id = id;
            this.name = name;
        }

        public MacroDefinition update(MacroDefinition macroDefinition) {
            if (!id.isEmpty() && name.equals(macroDefinition.getName())
                    && macroDefinition.getParameters().get("id") == null) {

                macroDefinition.setParameter("id", id);
                macroDefinition.setTypedParameter("id", id);

                id = "";
            }
            return macroDefinition;
        }
    }

    /**
     * Returns the body text in place of each listed macro, so the macro element goes and its
     * content stays. Every other macro is written back to storage as it was.
     */
    private class TableMacroRemover implements MacroDefinitionReplacer {
        private ConversionContext context;

        public TableMacroRemover(ConversionContext context) {
            this.context = context;
        }

        @Override
        public String replace(MacroDefinition macroDefinition) throws XhtmlException {
            if (macroNames.contains(macroDefinition.getName())) {
                return macroDefinition.getBodyText();
            }
            return xhtmlContent.convertMacroDefinitionToStorage(macroDefinition, context);
        }
    }
}
