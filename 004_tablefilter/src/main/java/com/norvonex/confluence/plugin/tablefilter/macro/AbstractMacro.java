/*
 * Shared base for rich-text block macros that serve both the Macro and the legacy BaseMacro
 * renderer APIs, with the legacy execute passing no conversion context. setupContext fills a
 * MacroParams velocity context with page id, edit rights, export hash and session id. For scaffold
 * edits and for PDF, Word or mobile views it instead renders a static export template. That
 * template uses stored HTML from the one-shot ExportCache or the export service, with its tables
 * spliced into the body by getBodyForExport.
 */
package com.norvonex.confluence.plugin.tablefilter.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.confluence.plugin.tablefilter.ao.service.TFACExportService;
import com.norvonex.confluence.plugin.tablefilter.cache.ExportCache;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;
import com.norvonex.confluence.plugin.tablefilter.manager.MacroManager;
import com.norvonex.confluence.plugin.tablefilter.manager.PermissionHelper;

import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractMacro extends BaseMacro implements Macro {

    protected LicenseManager licenseManager;
    protected FormatConverter converter;
    protected I18nResolver i18n;
    protected ExportCache cache;
    protected MacroManager macroManager;
    protected PermissionHelper permissionHelper;
    protected SoyTemplateRenderer soyTemplateRenderer;
    protected TFACExportService exportService;
    protected BootstrapManager bootstrapManager;

    public AbstractMacro(LicenseManager licenseManager, FormatConverter converter, I18nResolver i18n,
                         ExportCache cache, MacroManager macroManager, PermissionHelper permissionHelper,
                         SoyTemplateRenderer soyTemplateRenderer, TFACExportService exportService,
                         BootstrapManager bootstrapManager) {
        this.licenseManager = licenseManager;
        this.converter = converter;
        this.i18n = i18n;
        this.cache = cache;
        this.macroManager = macroManager;
        this.permissionHelper = permissionHelper;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.exportService = exportService;
        this.bootstrapManager = bootstrapManager;
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    /**
     * Legacy entry point: the null ConversionContext sends setupContext down its no-context branch
     * (empty page id, no export hash), and MacroExecutionException is rewrapped as MacroException.
     */
    @Override
    public String execute(Map map, String body, RenderContext renderContext) throws MacroException {
        try {
            return execute(map, body, (ConversionContext) null);
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

    /**
     * Mutates macroParams in place and may set its response. With a context, it handles the
     * scaffold edit, page and permission params, preview body, macro id, then static export or
     * export hash. The license check and sessionId run only if no early return happened; an
     * inactive license sets the failure response but does not stop the sessionId step.
     */
    protected void setupContext(Map<String, String> params, ConversionContext context, MacroParams macroParams) throws Exception {
        if (context != null) {
            // In a scaffold edit, the raw body goes straight to the export template and the method
            // returns, skipping ids, export lookups and the license check.
            if (context.getPageContext().getParam("scaffoldEditAction") != null) {
                macroParams.putContextParam("body", macroParams.getBody());
                macroParams.setResponse(VelocityUtils.getRenderedTemplate("/vm/filter-export.vm", macroParams.getVelocityContext()));
                return;
            }
            ContentEntityObject ceo = context.getEntity();
            macroParams.putContextParam("pageId", ceo != null ? ceo.getId() : "");
            // Editable when there is no entity or the user can edit it, but never for page_gadget
            // output.
            macroParams.putContextParam("editable", (ceo == null || permissionHelper.canEdit(ceo)) &&
                    !"page_gadget".equals(context.getOutputType()));
            macroParams.putContextParam("isEmail", "email".equals(context.getPropertyAsString("output-device-type")));

            if (isNotRenderedPreview(context, macroParams.getBody())) {
                // Only the first preview body is stored on the context; later macros in the same
                // context do not overwrite it.
                if (!context.hasProperty("table-excerpt-include-body")) {
                    context.setProperty("table-excerpt-include-body", macroParams.getBody());
                }
                // Walks the stack from the innermost frame outward. If a DefaultXhtmlContent frame
                // comes before any UnmarshalMarshalFragmentTransformer frame, the body is
                // converted to storage format and back to view format; otherwise it is left as is.
                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    if (element.getClassName().endsWith(".UnmarshalMarshalFragmentTransformer")) {
                        break;
                    }
                    if (element.getClassName().endsWith(".DefaultXhtmlContent")) {
                        macroParams.setBody(converter.convertToViewFormat(converter.convertToStorageFormat(macroParams.getBody(), context.getPageContext()), context.getPageContext()));
                        break;
                    }
                }
            }

            // A macro without a stored id on the latest page version registers the generated id
            // with MacroManager. In every other case the id parameter replaces it, which leaves
            // macroId null when the parameter is absent.
            if (params.get("id") == null && (ceo != null && ceo.isLatestVersion())) {
                macroManager.updateId(ceo.getIdAsString(), macroParams.getMacroName(), macroParams.getMacroId());
            } else {
                macroParams.setMacroId(params.get("id"));
            }

            if (isStaticView(context, macroParams.getVelocityContext())) {
                // The macro id fills the hash part of the cache key, and the read consumes the
                // entry; on a miss, the export service's stored HTML for this page and macro is
                // used.
                String cachedBody = cache.getHtml(AuthenticatedUserThreadLocal.getUsername(), macroParams.getMacroId(), ceo.getId());
                cachedBody = cachedBody == null ? exportService.getHTML(ceo, macroParams.getMacroId()) : cachedBody;
                String exportBody = cachedBody;
                // An empty stored export falls back to the live body; for table-filter bodies
                // without scroll include spans, only the tables are swapped for the stored ones.
                if (cachedBody.isEmpty()) {
                    exportBody = macroParams.getBody();
                } else if (macroParams.getMacroName().equals("table-filter") && !macroParams.getBody().contains("<span class=\"scroll-include\"") && !macroParams.getBody().contains("<span class=\"scroll-excerpt-include\"")) {
                    exportBody = getBodyForExport(macroParams.getBody(), cachedBody);
                }
                exportBody = exportBody.replace("<img src=\"data:image/jpeg;base64", "<img class=\"confluence-embedded-image\" src=\"data:image/jpeg;base64");
                macroParams.putContextParam("body", exportBody);
                macroParams.setResponse(VelocityUtils.getRenderedTemplate("/vm/filter-export.vm", macroParams.getVelocityContext()));
                return;
            } else {
                macroParams.putContextParam("exportHash", ceo == null ? null : exportService.getHash(ceo.getId(), macroParams.getMacroId()));
            }
        } else {
            macroParams.putContextParam("pageId", "");
            macroParams.putContextParam("exportHash", null);
        }

        if (!licenseManager.isActive()) {
            macroParams.putContextParam("body", macroParams.getBody());
            macroParams.putContextParam("failureCause", "license");
            macroParams.setResponse(VelocityUtils.getRenderedTemplate("/vm/filter-fail.vm", macroParams.getVelocityContext()));
        }
        // A new random int on each render that reaches this point, possibly negative.
        macroParams.putContextParam("sessionId", new Random().nextInt());
    }

    /**
     * 32-character hex MD5 of the body, appended to the creation time to form the default macro
     * id.
     */
    protected String getBodyHash(String body) {
        return DigestUtils.md5Hex(body);
    }

    // Replaces the top-level tables of the body, in order, with the cached tables
    protected String getBodyForExport(String body, String cache) {
        // Stored tables are separated by the literal <table-filter-splitter> tag, and the i-th
        // top-level table gets the i-th piece. With fewer tables than pieces it returns early;
        // with more tables, the extra ones stay unchanged.
        String[] tables = cache.split("<table-filter-splitter>");
        String result = body;
        for (int i = 0, end = 0; i < tables.length; ) {
            int start = body.indexOf("<table", end);
            if (start == -1) {
                return result;
            }
            String tablePart = null;
            // Extends end over each next </table> until the slice holds as many <table as
            // </table>, so nested tables stay inside their outer one; for
            // <table><td><table></table></td></table> it stops at the second closing tag.
            do {
                end = body.indexOf("</table>", end);
                if (end == -1) {
                    return result;
                }
                end += 8;
                tablePart = body.substring(start, end);
            } while (StringUtils.countMatches(tablePart, "<table") != StringUtils.countMatches(tablePart, "</table>"));
            // Positions come from the original body, so offset shifts them by how much result has
            // grown; replacing a 30-character table with a 50-character piece gives offset 20 for
            // the next table.
            int offset = result.length() - body.length();
            result = result.substring(0, start + offset) + tables[i++] + result.substring(end + offset);
        }
        return result;
    }

    protected class MacroParams {
        private Map<String, Object> velocityContext;
        private String body;
        private String response = null;
        private String macroId;
        private String macroName;

        public MacroParams(String macroName, String body) {
            this.macroName = macroName;
            this.body = body;
            this.macroId = System.currentTimeMillis() + getBodyHash(body);
            velocityContext = MacroUtils.defaultVelocityContext();
            putContextParam("soyRenderer", soyTemplateRenderer);
        }

        public String getMacroName() {
            return macroName;
        }

        public Map<String, Object> getVelocityContext() {
            return velocityContext;
        }

        public void putContextParam(String key, Object value) {
            velocityContext.put(key, value);
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public String getMacroId() {
            return macroId;
        }

        public void setMacroId(String id) {
            macroId = id;
        }

        public boolean hasResponse() {
            return response != null;
        }
    }

    /**
     * Static views are PDF or Word output, the mobile output device, or a request under the mobile
     * web or mobile REST paths.
     */
    protected boolean isStaticView(ConversionContext ctx, Map<String, Object> velocityContext) {
        String outputType = ctx.getOutputType();
        return "pdf".equals(outputType)
                || "word".equals(outputType)
                || "mobile".equals(ctx.getOutputDeviceType())
                || isRefinedMobile(velocityContext);
    }

    protected boolean isNotRenderedPreview(ConversionContext ctx, String body) {
        // True only for preview output whose body contains none of the table-filter, pivot or
        // table-joiner wrapper divs.
        return "preview".equals(ctx.getOutputType()) && !body.contains("<div class=\"tablefilter-outer-wrapper")
                && !body.contains("<div class=\"pivot-content") && !body.contains("<div class=\"table-joiner");
    }

    protected boolean isRefinedMobile(Map<String, Object> velocityContext) {
        // Takes the servlet request the velocity context holds under "req", and a missing or
        // differently typed value yields false; with context path /confluence, a URI of
        // /confluence/m/page matches.
        Object value = velocityContext.get("req");
        if (value instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) value;
            String reqUri = req.getRequestURI();
            String contextPath = bootstrapManager.getWebAppContextPath();
            return reqUri.contains(contextPath + "/m/") || reqUri.contains(contextPath + "/rest/mobileinterface/");
        }
        return false;
    }
}
