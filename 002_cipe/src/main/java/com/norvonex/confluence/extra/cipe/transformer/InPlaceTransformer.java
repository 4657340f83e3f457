/*
 * Hooks the in-place editor into the XHTML transformer chain: transform reads the whole storage
 * input, asks shouldTransform whether this render qualifies, and if so runs InPlaceProcessor with
 * the configured heading limit. Two conversion-context properties carry state between calls on the
 * same context. One marks markup as already processed, the other marks a display render that was
 * not a page view, and either makes later calls return the input unchanged. The checks read the
 * license, the entity, the current user, the servlet request, the include stack and the call
 * stack.
 */
package com.norvonex.confluence.extra.cipe.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.ContentIncludeStack;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.opensymphony.webwork.ServletActionContext;
import com.norvonex.confluence.extra.cipe.config.license.CipeLicenseManager;
import com.norvonex.confluence.extra.cipe.config.settings.CipeSettingsManager;
import com.norvonex.confluence.extra.cipe.manager.InPlaceUserPrefManager;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class InPlaceTransformer implements Transformer {

    private static Logger log = Logger.getLogger(InPlaceTransformer.class);

    private InPlaceProcessor inPlaceProcessor;

    private InPlaceUserPrefManager inPlaceUserPrefManager;

    private CipeSettingsManager cipeSettingsManager;

    private CipeLicenseManager cipeLicenseManager;

    private PermissionManager permissionManager;

    public InPlaceTransformer(XmlEventReaderFactory xmlEventReaderFactory,
                              InPlaceUserPrefManager inPlaceUserPrefManager,
                              CipeSettingsManager cipeSettingsManager, CipeLicenseManager cipeLicenseManager,
                              PermissionManager permissionManager) {
        this.inPlaceProcessor = new InPlaceProcessor(xmlEventReaderFactory);
        this.inPlaceUserPrefManager = inPlaceUserPrefManager;
        this.cipeSettingsManager = cipeSettingsManager;
        this.cipeLicenseManager = cipeLicenseManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Context property names whose presence alone is tested; the shown code stores only
     * Boolean.TRUE under them.
     */
    protected static final String IN_PLACE_ALREADY_RENDERED = "in-place-editor";
    protected static final String IN_PLACE_PREVIEW_MODE = "in-place-editor-preview-mode";

    public String transform(Reader input, ConversionContext conversionContext) throws XhtmlException {
        // Stays empty if reading the input fails, so an IOException makes transform return an
        // empty string.
        String storageMarkup = "";
        try {
            storageMarkup = IOUtils.toString(input);
            if (shouldTransform(conversionContext)) {
                storageMarkup = inPlaceProcessor.process(storageMarkup, cipeSettingsManager.getMinPageDivideHeader());
                // Set only after a transform, so any later transform call with this same context
                // leaves the markup alone.
                conversionContext.setProperty(IN_PLACE_ALREADY_RENDERED, Boolean.TRUE);
            }
            return storageMarkup;
        } catch (IOException e) {
            log.error("Unable to process XHTML for InPlace Editor", e);
            e.printStackTrace();
            return storageMarkup;
        }
    }

    /**
     * Returns true only when every check passes and the render is display output of a top-level
     * page reached through a page-view action; the checks run in order and stop at the first
     * failure.
     */
    protected boolean shouldTransform(ConversionContext conversionContext) {

        if (cipeLicenseManager.isCipeLicenseActive() == false) {
            return false;
        }


        if (! (conversionContext.getEntity() instanceof AbstractPage)) {
            return false;
        }

        // Requires edit permission for the current user on the page, with no exemptions.
        if (!isPermitted(conversionContext.getEntity())) {
            return false;
        }

        // The user comes from the request thread; the per-user preference decides whether the
        // editor is switched on for them.
        if (!inPlaceUserPrefManager.isEditorEnabled(AuthenticatedUserThreadLocal.getUser())) {
            return false;
        }

        if (isAddingOrEditingComment()) {
            return false;
        }

        if (conversionContext.hasProperty(IN_PLACE_ALREADY_RENDERED)) {
            return false;
        }

        if (conversionContext.hasProperty(IN_PLACE_PREVIEW_MODE)) {
            return false;
        }
        if (isRenderingAdHocRelease(conversionContext)) {
            return false;
        }
        if (isRenderingScaffoldingPage(conversionContext)) {
            return false;
        }
        final PageContext pageContext = conversionContext.getPageContext();
        if (pageContext == null){
            return false;
        }
        // An empty include stack means this render is not nested inside other content; only then
        // are the space and output type checked.
        if (isNotIncludedPage()){
            if (cipeSettingsManager.isSpaceDisabled(pageContext.getSpaceKey())) {
                return false;
            }
            // Display output outside a page view marks the context as preview, so later calls on
            // it stop at the preview check; any other output type just returns false.
            if ("display".equals(pageContext.getOutputType())) {
                if (isPageView()) {
                    return true;
                } else {
                    conversionContext.setProperty(IN_PLACE_PREVIEW_MODE, Boolean.TRUE);
                }
            }
        }
        return false;
    }

    /**
     * Captures the whole stack trace on each call and matches by substring, so any class whose
     * fully qualified name contains .ViewPageAction counts.
     */
    private boolean isPageView() {
        for (StackTraceElement traceElement : Thread.currentThread().getStackTrace()){
            if (traceElement.getClassName().contains(".ViewPageAction")){
                return true;
            }
        }
        return false;
    }

    private boolean isNotIncludedPage() {
        return ContentIncludeStack.isEmpty();
    }

    private boolean isRenderingAdHocRelease(ConversionContext conversionContext) {
        // Any non-null releaseview property counts, whatever its value.
        return conversionContext.getProperty("releaseview") != null;
    }

    private boolean isRenderingScaffoldingPage(ConversionContext conversionContext) {
        // Case-sensitive substring match on the runtime class name of the context.
        return conversionContext.getClass().getName().contains("scaffolding");
    }

    private boolean isAddingOrEditingComment() {
        // Without a current request the comment checks are skipped and the method returns false.
        HttpServletRequest request = ServletActionContext.getRequest();
        if (request != null) {
            // Only the presence of each parameter matters; an empty value still counts.
            boolean showCommentArea = request.getParameter("showCommentArea") != null;
            boolean editComment = request.getParameter("editComment") != null;
            boolean replyToComment = request.getParameter("replyToComment") != null;
            return showCommentArea || editComment || replyToComment;
        }
        return false;
    }

    private boolean isPermitted(ContentEntityObject contentEntityObject) {
        return permissionManager.hasPermissionNoExemptions(AuthenticatedUserThreadLocal.getUser(), Permission.EDIT, contentEntityObject);
    }
}
