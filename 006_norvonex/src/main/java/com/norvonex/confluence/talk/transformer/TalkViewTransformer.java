/*
 * Renders stored page markup for viewing. The base class first converts suggestion markers to
 * their view form. Then, only for eligible page views, the result goes to the Talk processor with
 * an include mode found on the call stack. Eligibility depends on output type, entity kind,
 * comment permission, version, a per-context rendered flag and a stack scan. The include mode sits
 * in an instance field that the check writes and the transform reads under the same lock.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;

import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkViewTransformer extends TalkAbstractTransformer {
    private final static Logger log = LoggerFactory.getLogger(TalkViewTransformer.class);
    protected static final String TALK_ALREADY_RENDERED = "talk-insert-from-view";
    private TalkProcessor talkProcessor;
    private TalkPermissionManager permissionManager;
    private TalkUserHelper userHelper;

    /**
     * Written by isPageView and read by transform, and both accesses happen while holding this
     * object's lock.
     */
    private String include;

    public TalkViewTransformer(TalkProcessor talkProcessor, TalkPermissionManager permissionManager,
                               TalkUserHelper userHelper,
                               XmlEventReaderFactory xmlEventReaderFactory,
                               StorageToViewFragmentTransformer fragmentTransformer){
        super(xmlEventReaderFactory, fragmentTransformer);
        this.talkProcessor = talkProcessor;
        this.permissionManager = permissionManager;
        this.userHelper = userHelper;
    }

    @Override
    public String transform(Reader input, ConversionContext conversionContext)
            throws XhtmlException {
        // This is already the marker-converted markup, or the raw input if that step failed, and
        // it is also the fallback returned below.
        String originalStorageMarkup = super.transform(input, conversionContext);
        try {
        final String includeMode;
        // The lock keeps another thread's eligibility check from overwriting include between the
        // moment it is set and the moment it is copied.
        synchronized (this) {
            if (!shouldTransform(conversionContext)){
                return originalStorageMarkup;
            }
            includeMode = include;
        }

        final ContentEntityObject ceo = conversionContext.getEntity();
        final String modifiedStorageMarkup = talkProcessor.process(originalStorageMarkup, ceo, includeMode);
        // Marks the context so that a nested render with the same context is refused by
        // shouldTransform.
        conversionContext.setProperty(TALK_ALREADY_RENDERED, true);
        return modifiedStorageMarkup;
        } catch (Throwable e1) {
        log.error("Unable to process XHTML for Talk", e1);
        return originalStorageMarkup;
    }
}

    protected boolean shouldTransform(ConversionContext conversionContext) {
        if ("pdf".equals(conversionContext.getOutputType())
                || "word".equals(conversionContext.getOutputType())){
            return false;
        }
        if (conversionContext.getProperty("talk-comment") != null) {
            return false;
        }

        if (!(conversionContext.getEntity() instanceof AbstractPage)) {
            return false;
        }

        if (!permissionManager.hasPageCommentPermission(userHelper.getRemoteUser(), conversionContext.getEntity())) {
            return false;
        }

        if (!conversionContext.getEntity().isLatestVersion()) {
            return false;
        }

        if (conversionContext.hasProperty(TALK_ALREADY_RENDERED)) {
            return false;
        }

        // This check is kept last because it scans the whole stack and resets include as a side
        // effect.
        if (!isPageView()){
            return false;
        }
        return true;
    }

    /**
     * Walks the stack from the innermost frame outward. Each include macro frame overwrites
     * include, so the outermost such macro below the page-view frame wins. A ViewPageAction or
     * ZenTheme frame ends the walk with true; a frame in either excluded package prefix, or
     * reaching the end, gives false. Example: frames PageIncludeMacro, then ExcerptIncludeMacro,
     * then ViewPageAction give include ExcerptIncludeMacro and the result true.
     */
    private boolean isPageView() {
        include = "";
        for (StackTraceElement traceElement: Thread.currentThread().getStackTrace()){
            String className = traceElement.getClassName();
            if (className.endsWith(".MultiExcerptIncludeMacro")) {
                include = "MultiExcerptIncludeMacro";

            } else if (  (className.endsWith(".ExcerptIncludeMacro")) ||
                         (className.endsWith(".AdvancedMacrosExcerpter")) ){
                include = "ExcerptIncludeMacro";

            } else if (className.endsWith(".PageIncludeMacro")) {
                include = "PageIncludeMacro";

            } else  if ( (className.endsWith(".ViewPageAction")) ||
                         (className.endsWith(".ZenTheme")) ){
                return true;
            } else if ( (className.startsWith("com.brikit.")) ||
                        (className.startsWith("net.customware.")) ){
                return false;
            }
        }
        return  false;
    }


}
