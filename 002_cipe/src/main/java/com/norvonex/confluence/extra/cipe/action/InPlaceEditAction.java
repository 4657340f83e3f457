/*
 * Handles an in-place edit submission for one page and writes a JSON answer straight to the
 * response. The edited section is converted to storage format and spliced among the page's other
 * submitted sections. The result is then three-way merged with the version the editor started from
 * and the current latest version. Without a conflict, EditHandler saves the merged body as a new
 * version. When the page has moved on and the merge conflicts, ConflictEditHandler saves nothing
 * and returns a rendered diff, the submitted content in editor format and the latest version
 * number.
 */
package com.norvonex.confluence.extra.cipe.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.diff.Differ;
import com.atlassian.confluence.json.json.JsonObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractEditPageAction;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.diffs.MergeResult;
import com.atlassian.confluence.util.diffs.MergerManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.EditorFormatService;
import com.opensymphony.webwork.ServletActionContext;
import com.norvonex.confluence.extra.cipe.macro.CDataHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;

public class InPlaceEditAction extends AbstractEditPageAction {

    /**
     * Request parameters named with this prefix plus a section number carry each section's editor
     * content; the number fixes the section order.
     */
    private final static String INPLACE_KEY = "cipe-data-storage-";

    private MergerManager mergerManager;
    private Differ differ;

    /**
     * The conflict path is taken only when the starting version is stale and the merge reports
     * conflicts; a conflicted merge against an unchanged latest version still goes to EditHandler.
     */
    public String doDefault() throws Exception {
        Long pageId = getPageId();
        String storageFormat = getPageStorageFormat(pageId);
        int originalPageVersion = getOriginalVersion();

        AbstractPage latestPage = pageManager.getAbstractPage(pageId);
        AbstractPage originalPage = pageManager.getPageByVersion(latestPage, originalPageVersion);

        // Base is the version the editor opened, left is the current body and right is the freshly
        // built submission.
        MergeResult mergeResult = getMergeResult(originalPage, latestPage, storageFormat);

        JsonObject json;
        if(originalPageVersion != latestPage.getVersion() && mergeResult.hasConflicts()) {
            json = new ConflictEditHandler(latestPage, storageFormat, pageId).handle();
        } else {
            json = new EditHandler(latestPage, mergeResult).handle();
        }

        ServletActionContext.getResponse().getWriter().println(json.serialize());

        return "success";
    }

    private MergeResult getMergeResult(AbstractPage base, AbstractPage left, String right) {
        return mergerManager.getMerger().mergeContent(base.getBodyAsString(), left.getBodyAsString(), right);
    }

    /**
     * A missing diffMode parameter gives Boolean.valueOf(null), which is false, so section mode is
     * the default. In diff mode the "content" parameter is the whole page.
     */
    protected String getPageStorageFormat(Long pageId) throws XhtmlException, XMLStreamException {
        Boolean diffMode = Boolean.valueOf(ServletActionContext.getRequest().getParameter("diffMode"));
        if(diffMode) {
            return convertEditToStorage(ServletActionContext.getRequest().getParameter("content"), pageId);
        }
        Map<Integer, String> storageBySectionId = getStorageBySectionId(pageId);
        String sectionId = ServletActionContext.getRequest().getParameter("sectionId");
        String sectionStorage = convertEditToStorage(ServletActionContext.getRequest().getParameter("content"), pageId);
        // The section being edited overrides the copy of that section sent among the prefixed
        // parameters.
        storageBySectionId.put(getInPlaceKey(sectionId), sectionStorage);
        return joinValuesToString(storageBySectionId);
    }

    /**
     * Each call overwrites the action's page and wysiwyg content before asking the superclass for
     * storage output, so conversions must run one after another.
     */
    protected String convertEditToStorage(String editFormat, Long pageId) throws XhtmlException {
        setPage(pageManager.getAbstractPage(pageId));
        setWysiwygContent(editFormat);
        return getContentForSaving();
    }

    protected Map<Integer,String> getStorageBySectionId(Long pageId) throws XMLStreamException, XhtmlException {
        // TreeMap orders by numeric key, so sections 2 and 10 join as 2 then 10, not in string
        // order.
        Map<Integer, String> storageBySectionId = new TreeMap<Integer, String>();
        for (Object o : ServletActionContext.getRequest().getParameterMap().keySet()) {
            String key =  (String) o;
            if(isInPlaceKey(key)) {
                String editFormat = CDataHelper.unwrap(ServletActionContext.getRequest().getParameter(key));
                String storageFormat = convertEditToStorage(editFormat, pageId);
                storageBySectionId.put(getInPlaceKey(key), storageFormat);
            }
        }
        return storageBySectionId;
    }

    /**
     * Strips the prefix, so "cipe-data-storage-4" and a bare "4" both give 4; any other remainder
     * throws NumberFormatException.
     */
    protected Integer getInPlaceKey(String key) {
        return Integer.valueOf(key.replaceAll(INPLACE_KEY, ""));
    }

    protected boolean isInPlaceKey(String key) {
        return key.startsWith(INPLACE_KEY);
    }

    /**
     * An empty map yields an empty string.
     */
    protected String joinValuesToString(Map<Integer, String> storageBySectionId) {
        String content = "";
        for (Integer key : storageBySectionId.keySet()) {
            content += storageBySectionId.get(key);
        }

        return content;
    }

    /**
     * Supplies the page context for the storage-to-editor conversion in ConflictEditHandler.
     */
    protected ConversionContext getConversionContext(Long pageId) {
        return new DefaultConversionContext(getPageContext(pageId));
    }

    protected PageContext getPageContext(Long pageId) {
        return pageManager.getAbstractPage(pageId).toPageContext();
    }

    private EditorFormatService editorFormatService;

    /**
     * Saves the merged content as the new latest version and reports "success".
     */
    public class EditHandler {
        protected  AbstractPage latestPage;
        protected String storageFormat;
        protected MergeResult mergeResult;
        protected Long pageId;

        /**
         * The public constructors fill either the merge result (normal save) or the storage format
         * and page id (conflict view), leaving the other fields null.
         */
        EditHandler(AbstractPage latestPage, MergeResult mergeResult, String storageFormat, Long pageId) {
            this.latestPage = latestPage;
            this.mergeResult = mergeResult;
            this.storageFormat = storageFormat;
            this.pageId = pageId;
        }

        public EditHandler(AbstractPage latestPage, String storageFormat, Long pageId) {
            this(latestPage, null, storageFormat, pageId);
        }

        public EditHandler(AbstractPage latestPage, MergeResult mergeResult) {
            this(latestPage, mergeResult, null, null);
        }

        public JsonObject handle() throws Exception {
            // The clone captures the pre-edit state that saveContentEntity receives as the
            // previous version, so it must be taken before the body changes.
            AbstractPage page = (AbstractPage) latestPage.clone();
            latestPage.setBodyAsString(mergeResult.getMergedContent());
            latestPage.setVersionComment(getVersionComment());
            // A missing or empty notify-watchers parameter marks the save as a minor edit.
            boolean minorEdit = StringUtils.isBlank(getNotifyWatchers());
            DefaultSaveContext saveContext = new DefaultSaveContext(minorEdit, true, false);
            pageManager.saveContentEntity(latestPage, page, saveContext);
            return getJson();

        }

        public JsonObject getJson() {
            JsonObject json = new JsonObject();
            json.setProperty("result", getResult());
            return json;
        }

        protected String getResult() {
            return "success";
        }
    }

    /**
     * Used when the merge conflicts; it never saves and never reads mergeResult.
     */
    public class ConflictEditHandler extends EditHandler {
        private String diff;
        public ConflictEditHandler(AbstractPage latestPage, String storageFormat, Long pageId) {
            super(latestPage, storageFormat, pageId);
        }

        @Override
        public JsonObject handle() throws Exception {
            // getJson picks up "conflict" through the overridden getResult.
            JsonObject json = super.getJson();
            json.setProperty("diff", getRenderedDiff());
            // Depends on editorFormatService having been injected.
            json.setProperty("content", editorFormatService.convertStorageToEdit(storageFormat, getConversionContext(pageId)));
            json.setProperty("latestPageVersion", Integer.valueOf(latestPage.getVersion()));
            return json;
        }

        @Override
        protected String getResult() {
            return "conflict";
        }


        public String getDiff() {
            return diff;
        }

        public String getText(String key) {
            return getI18n().getText(key);
        }

        /**
         * buildDiff must run first, because the templates read the diff through this handler's
         * getDiff.
         */
        private String getRenderedDiff() {
            buildDiff();
            return getRenderedDiffTemplate();
        }
        private void buildDiff() {
            // Builds a throwaway page from the submission, numbered one past latest (latest 7
            // gives 8), so the diff compares latest against the user's version.
            Page page = new Page();
            page.setBodyAsString(storageFormat);
            page.setVersion(latestPage.getVersion() + 1);
            diff = differ.diff(latestPage, page);
        }

        private String getRenderedDiffTemplate() {
            Map<String, Object> ctx = new HashMap<String, Object>();
            // Passing the handler as "action" lets the templates call getDiff and getText; the
            // error block renders before the version-mismatch view.
            ctx.put("versionMismatch", true);
            ctx.put("action", this);
            ctx.put("actionErrors", Arrays.asList(getText("editing.an.outdated.page.version")));
            return VelocityUtils.getRenderedTemplate("/template/includes/actionerrors.vm", ctx) +
                   VelocityUtils.getRenderedTemplate("/pages/includes/version-mismatch.vm", ctx);
        }
    }

    /**
     * A missing pageId parameter makes Long.valueOf throw NumberFormatException.
     */
    public long getPageId() {
        return Long.valueOf(ServletActionContext.getRequest().getParameter("pageId"));
    }

    public int getOriginalVersion() {
        // A missing original-page-version parameter makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(ServletActionContext.getRequest().getParameter("original-page-version"));
    }

    public String getVersionComment() {
        return ServletActionContext.getRequest().getParameter("version-comment");
    }

    public String getNotifyWatchers() {
        return ServletActionContext.getRequest().getParameter("notify-watchers");
    }

    public void setEditorFormatService(EditorFormatService editorFormatService) {
        this.editorFormatService = editorFormatService;
    }

    public void setMergerManager(MergerManager mergerManager) {
        this.mergerManager = mergerManager;
    }

    public void setHtmlDiffer(Differ differ) {
        this.differ = differ;
    }
}
