/*
 * Renders CSV data as a Confluence table. It first checks the license, then opens an input stream
 * either from a page attachment or from a URL with optional credentials, and parses that stream
 * into rows. The first row goes through a table template, and every later row goes through a row
 * template; the rendered rows are then spliced into the table at a placeholder. Cells can first be
 * converted from wiki markup or Markdown to HTML, which also selects HTML-aware templates. Each
 * failed step renders an error template keyed by a failure cause, and the legacy execute overload
 * delegates with a null conversion context.
 */
package com.norvonex.confluence.plugin.tablefilter.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.sangupta.nutz.MarkdownProcessor;
import com.sangupta.nutz.ProcessingOptions;
import com.norvonex.confluence.plugin.tablefilter.manager.AttachmentHelper;
import com.norvonex.confluence.plugin.tablefilter.manager.CSVParser;
import com.norvonex.confluence.plugin.tablefilter.manager.Encrypter;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;
import com.norvonex.confluence.plugin.tablefilter.manager.RequestHelper;
import com.norvonex.confluence.plugin.tablefilter.manager.WikiLinkResolver;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both the ConversionContext macro API and the older BaseMacro API, so the steps below that
 * need a conversion context check it for null.
 */
public class CSVTableMacro extends BaseMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(CSVTableMacro.class);

    /**
     * Collaborators are injected once through the constructor and never reassigned afterwards.
     */
    private LicenseManager licenseManager;
    private AttachmentHelper attachmentHelper;
    private CSVParser csvParser;
    private WikiLinkResolver wikiLinkResolver;
    private RequestHelper requestHelper;
    private SoyTemplateRenderer soyTemplateRenderer;
    private Encrypter encrypter;
    private WikiStyleRenderer wikiStyleRenderer;

    public CSVTableMacro(
            LicenseManager licenseManager,
            AttachmentHelper attachmentHelper,
            CSVParser csvParser,
            WikiLinkResolver wikiLinkResolver,
            RequestHelper requestHelper,
            SoyTemplateRenderer soyTemplateRenderer,
            Encrypter encrypter,
            WikiStyleRenderer wikiStyleRenderer) {
        this.licenseManager = licenseManager;
        this.attachmentHelper = attachmentHelper;
        this.csvParser = csvParser;
        this.wikiLinkResolver = wikiLinkResolver;
        this.requestHelper = requestHelper;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.encrypter = encrypter;
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext ctx) throws MacroExecutionException {
        // A fresh context is built per call and shared by the table, row and failure renderings,
        // so keys such as row are overwritten as rendering proceeds.
        final Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        // The license is checked before any data is fetched; an inactive license uses the generic
        // filter failure template with an empty body rather than the CSV error template.
        if (!licenseManager.isActive()) {
            velocityContext.put("soyRenderer", soyTemplateRenderer);
            velocityContext.put("body", "");
            velocityContext.put("failureCause", "license");
            return VelocityUtils.getRenderedTemplate("/vm/filter-fail.vm", velocityContext);
        }
        InputStream csvStream = null;
        // Any source other than "attachment", including a missing source parameter, takes the URL
        // branch.
        String source = params.get("source");
        if ("attachment".equals(source)) {
            if (ctx != null) {
                String attachmentName = params.get("attachment");
                ContentEntityObject ceo = ctx.getEntity();
                if (ceo == null || attachmentName == null) {
                    return renderFail(velocityContext, "select-attachment");
                }

                // The attachment is looked up by name relative to the conversion context, and the
                // content of its latest version is streamed.
                Attachment attachment = wikiLinkResolver.getAttachment(attachmentName, ctx);
                if (attachment == null) {
                    return renderFail(velocityContext, "attachment-missing");
                }
                csvStream = attachmentHelper.getStreamContent((Attachment) attachment.getLatestVersion());
            }
        } else {
            String url = params.get("url");
            if (url == null) {
                return renderFail(velocityContext, "not-set");
            }
            try {
                // Credential precedence: an encrypted auth parameter is decrypted and wins;
                // otherwise auth-type "header" sends the header parameter; otherwise login and
                // password are passed, even when both are null.
                final String authEncrypted = params.get("auth");
                if (authEncrypted != null) {
                    csvStream = requestHelper.makeRequest(url, encrypter.decrypt(authEncrypted));
                } else {
                    if ("header".equals(params.get("auth-type"))) {
                        csvStream = requestHelper.makeRequest(url, params.get("header"));
                    } else {
                        csvStream = requestHelper.makeRequest(url, params.get("login"), params.get("password"));
                    }
                }
            } catch (Exception e) {
                // Any exception from decryption or the request ends here, and its message is
                // exposed to the error template as response before the connection cause is
                // rendered.
                log.error("Failed to retrieve CSV", e);
                velocityContext.put("response", e.getLocalizedMessage());
                return renderFail(velocityContext, "connection");
            }
        }
        ResultIterator<String[], ParsingContext> resultIterator = csvParser.parse(csvStream);
        // A null iterator and a stream with no rows both render the empty cause, so the next()
        // call below always has a row.
        if (null == resultIterator || !resultIterator.hasNext()) {
            return renderFail(velocityContext, "empty");
        }
        String format = params.get("format");
        final boolean isWiki = "wiki".equals(format);
        final boolean isMarkdown = "markdown".equals(format);

        // Wiki and Markdown cells already hold converted markup and use the HTML templates; for
        // example, format "markdown" selects csv-table-html.vm and csv-row-html.vm, while a
        // missing format selects csv-table.vm and csv-row.vm.
        final String tableTemplate = !isWiki && !isMarkdown ? "/vm/csv/csv-table.vm" : "/vm/csv/csv-table-html.vm";
        final String rowTemplate = !isWiki && !isMarkdown ?  "/vm/csv/csv-row.vm" : "/vm/csv/csv-row-html.vm";

        // The first row is consumed here and rendered only through the table template, so it
        // serves as the header, and only later rows reach the row template.
        velocityContext.put("row", convert(resultIterator.next(), isWiki, isMarkdown, ctx));
        String table = VelocityUtils.getRenderedTemplate(tableTemplate, velocityContext);
        StringBuilder builder = new StringBuilder();
        resultIterator.forEachRemaining(new Consumer<String[]>() {
            @Override
            public void accept(String[] strings) {
                // Each row replaces the shared row key just before its template renders, so rows
                // must be rendered one at a time in order.
                velocityContext.put("row", convert(strings, isWiki, isMarkdown, ctx));
                builder.append(VelocityUtils.getRenderedTemplate(rowTemplate, velocityContext));
            }
        });
        // The stream is closed only after every row has been consumed; a close failure is logged
        // and does not change the output.
        try {
            csvStream.close();
        } catch (IOException e) {
            log.error("Failed to close input stream", e);
        }
        // The remaining rows are inserted at the body placeholder of the rendered table template
        return table.replace("_TFAC_CSV_BODY_", builder.toString());
    }

    /**
     * The caller's context is reused, so keys set earlier, such as response, reach the CSV error
     * template.
     */
    private String renderFail(final Map<String, Object> velocityContext, String failureCause) {
        velocityContext.put("failureCause", failureCause);
        return VelocityUtils.getRenderedTemplate("/vm/csv/csv-error.vm", velocityContext);
    }

    /**
     * Plain format returns the same array unchanged, while wiki and Markdown produce a new array
     * of the same length.
     */
    private String[] convert(String[] cells, boolean isWiki, boolean isMarkdown, ConversionContext ctx) {
        if (isWiki) {
            // Wiki cells are rendered against the page context when one exists, otherwise against
            // a new empty RenderContext, as on the legacy path.
            final RenderContext context = ctx != null ? ctx.getPageContext() : new RenderContext();
            return Arrays.stream(cells)
                    .map(s -> wikiStyleRenderer.convertWikiToXHtml(context, s))
                    .toArray(String[]::new);
         }
        if(isMarkdown){
            // A new Markdown processor with syntax highlighting off is built for every call, which
            // means once per row.
            final ProcessingOptions options = new ProcessingOptions();
            options.syntaxHighlightingOption = ProcessingOptions.SyntaxHighlightingOption.None;
            final MarkdownProcessor markdownProcessor = new MarkdownProcessor(options);
            return Arrays.stream(cells)
                    .map(s -> {
                try {
                    // Null cells become empty strings, and a cell whose Markdown conversion throws
                    // keeps its raw text.
                    if(s==null){
                        return "";
                    }
                    return markdownProcessor.toHtml(s);
                } catch(Exception e){
                    return s;
                }
            })
                    .toArray(String[]::new);
        }
        return cells;
    }

    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Legacy entry point: it calls the newer execute with a null ConversionContext and wraps any
     * MacroExecutionException in a MacroException.
     */
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        try {
            return execute(params, body, (ConversionContext) null);
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
