/*
 * Rewrites a page's or comment's storage markup through HandyProcessor during rendering, but only
 * when a chain of checks allows it. transform reads the whole markup and asks shouldTransform. On
 * success it passes the markup, the entity and the include name to the processor, then flags the
 * conversion context so the same context is not processed twice. shouldTransform checks the
 * license, the entity type, the context flags, a call-stack page-view test, the version and edit
 * permission. Along the way it asks the web resource manager for task and header resources
 * according to global, space and user settings. isPageView fills the include field, which
 * transform reads right after shouldTransform returns.
 */
package com.norvonex.confluence.handy.macros.storage.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.webresource.api.WebResourceManager;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.settings.HandyHeaderSettingsService;
import com.norvonex.confluence.handy.macros.settings.HandyTasksSettingsService;
import com.norvonex.confluence.handy.macros.util.log.TickCollector;
import com.norvonex.confluence.handy.macros.util.log.Ticks;

import java.io.Reader;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.defaultString;

@Slf4j
public class HandyTransformer implements Transformer {

    /**
     * Context property set after a successful transform; shouldTransform refuses any context that
     * already has it, so markup is processed at most once per context.
     */
    protected static final String HANDY_ALREADY_RENDERED = "handy-rendered";

    /**
     * Context property that, when present, makes shouldTransform skip processing; this class only
     * reads it and never sets it.
     */
    private static final String SKIP_HANDY = "skip-handy";

    private final HandyProcessor handyProcessor;
    private final HandyPermissionService handyPermissionService;

    private final LicenseManager licenseManager;
    private final HandyHeaderSettingsService handyHeaderSettingsService;
    private final HandyTasksSettingsService handyTasksSettingsService;
    private final WebResourceManager resourceManager;


    public HandyTransformer(HandyProcessor handyProcessor,
                            HandyPermissionService handyPermissionService,
                            LicenseManager licenseManager,
                            HandyHeaderSettingsService handyHeaderSettingsService,
                            HandyTasksSettingsService handyTasksSettingsService, WebResourceManager webResourceManager) {
        this.handyProcessor = handyProcessor;
        this.handyPermissionService = handyPermissionService;
        this.licenseManager = licenseManager;
        this.handyHeaderSettingsService = handyHeaderSettingsService;
        this.handyTasksSettingsService = handyTasksSettingsService;
        this.resourceManager = webResourceManager;
    }

    @Override
    public String transform(Reader reader, ConversionContext conversionContext) throws XhtmlException {
        // Starts empty so that if reading the reader throws, the catch block returns an empty
        // string rather than null.
        String originalStorageMarkup = "";
        final ContentEntityObject entity = conversionContext.getEntity();
        // Used only for the timing label; a missing entity shows as {nopage}.
        final String title = entity == null ? "{nopage}" : entity.getTitle();
        final TickCollector log = Ticks.start(format("Transform [%s]", title));
        try {
            originalStorageMarkup = IOUtils.toString(reader);

            if (shouldTransform(conversionContext)) {
                log.addTick("shouldTransform");
                // include was set by isPageView during the shouldTransform call just above, so
                // this call must stay after that check.
                String modifiedStorageMarkup = handyProcessor.process(originalStorageMarkup, entity, include);
                log.addTick("process");

                // Set only after process returns; if process throws, the flag stays unset and the
                // original markup is returned instead.
                conversionContext.setProperty(HANDY_ALREADY_RENDERED, TRUE);

                return modifiedStorageMarkup;
            } else {

                log.addTick("shouldTransform");
                return originalStorageMarkup;
            }
        } catch (Throwable e) {
            // Any failure, errors included, falls back to the markup as read, so rendering goes on
            // with unprocessed content.
            HandyTransformer.log.error("Failed to process XHTML for Handy Date. Markup = {}.", originalStorageMarkup, e);
            return originalStorageMarkup;
        } finally {
            Ticks.log(HandyTransformer.log, log);
        }
    }

    /**
     * Returns true only for a licensed, latest-version page or comment, reached through a
     * page-view call chain, with neither context flag set, and whose user passes the
     * edit-permission check. Web resources may be required before the version and permission
     * checks, so they are added even when it returns false at those checks.
     */
    protected boolean shouldTransform(ConversionContext conversionContext) {
        if (!licenseManager.isActive()) {
            return false;
        }
        ContentEntityObject entity = conversionContext.getEntity();
        if (entity instanceof AbstractPage || entity instanceof Comment) {
            if (conversionContext.hasProperty(SKIP_HANDY) || conversionContext.hasProperty(HANDY_ALREADY_RENDERED))
                return false;

            // Also sets the include field that transform then passes to the processor.
            if (!isPageView())
                return false;

            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            // Settings key for the current user: a user key abc gives user:abc. Anonymous viewers
            // fall back to global, so the third settings check then repeats the first.
            String personalKey = user == null ? "global" : ("user:" + user.getKey().getStringValue());

            final TickCollector log = Ticks.start("shouldTransformIf");
            try {
                // Task resources need a signed-in user and all three levels enabled; a null space
                // key becomes an empty string, so the space key checked is just space:.
                if (user != null && handyTasksSettingsService.isEnabled("global") && handyTasksSettingsService.isEnabled("space:" + defaultString(conversionContext.getSpaceKey())) && handyTasksSettingsService.isEnabled(personalKey)) {
                    resourceManager.requireResource("com.norvonex.confluence.handy.macros:handy-task-resources");
                }
                log.addTick("requireTaskResource");
                // Header resources need no signed-in user, only the three enabled setting levels.
                if (handyHeaderSettingsService.isEnabled("global") && handyHeaderSettingsService.isEnabled("space:" + defaultString(conversionContext.getSpaceKey())) && handyHeaderSettingsService.isEnabled(personalKey)) {
                    resourceManager.requireResource("com.norvonex.confluence.handy.macros:handy-header-url-resources");
                }
                log.addTick("requireHeaderResource");

                // Older versions of the entity are rendered untouched.
                if (!entity.isLatestVersion()) {
                    return false;
                }

                log.addTick("isLatestVersion");
                if (!handyPermissionService.hasEntityEditPermission(user, entity)) {
                    log.addTick("NoPageEditPermission");
                    return false;
                }
                log.addTick("hasPageEditPermission");
            } finally {
                Ticks.log(HandyTransformer.log, log);
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Include macro name found by the last isPageView call, or empty; instance state written
     * during shouldTransform and read by transform.
     */
    private String include;

    // Walks the call stack to detect a page view and remember which include macro, if any, is rendering
    private boolean isPageView() {
        // Reset on every call so a name from an earlier render never carries over into this one.
        include = "";
        final TickCollector log = Ticks.start("isPageView");
        StackTraceElement[] stack = new Exception().getStackTrace();
        log.addTick("stackTrace[" + stack.length + "]");
        try {
            // Frames run from innermost outward and each include match overwrites the last one. So
            // for a PageIncludeMacro rendered inside an ExcerptIncludeMacro, the result is
            // ExcerptIncludeMacro.
            for (StackTraceElement e : stack) {
                String name = e.getClassName();
                if (name.endsWith(".MultiExcerptIncludeMacro")) {
                    include = "MultiExcerptIncludeMacro";
                } else if (name.endsWith(".ExcerptIncludeMacro") || name.endsWith(".AdvancedMacrosExcerpter")) {
                    include = "ExcerptIncludeMacro";
                } else if (name.endsWith(".PageIncludeMacro")) {
                    include = "PageIncludeMacro";
                } else if (name.endsWith(".ViewPageAction") || name.endsWith(".ZenTheme")) {
                    return true;

                } else if (name.startsWith("com.brikit.") || name.startsWith("net.customware.")) {
                    return false;
                }
            }
            // No page-view frame anywhere in the stack means this is not a page view.
            return false;
        } finally {
            log.addTick("forEach");
            Ticks.log(HandyTransformer.log, log);
        }
    }
}
