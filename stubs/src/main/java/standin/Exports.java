// Stand-in for Confluence's exports: the XML site backup, and a page exported to PDF or Word.
package standin;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.importexport.ExportContext;
import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.util.ProgressMeter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A page export renders the page for the output type "pdf" or "word", as Confluence does before it
 * makes the document: the Word export is that HTML as a .doc (as Confluence's is); the PDF export
 * answers the HTML the PDF would be printed from, since the stand-in has no PDF printer.
 */
public class Exports implements ImportExportManager {
    private final Host host;

    static {
        Web.ROUTES.put("/spaces/flyingpdf/pdfpageexport.action", (request, response) -> export(request, response, "pdf"));
        Web.ROUTES.put("/exportword", (request, response) -> export(request, response, "word"));
    }

    Exports(Host host) {
        this.host = host;
    }

    /** Writes every piece of content (and, if asked, the attachment files) into a zip of entities.xml. */
    public String exportAs(ExportContext context, ProgressMeter progress) throws ImportExportException {
        try {
            Path file = Files.createTempFile("xmlexport-", ".zip");
            List<ContentEntityObject> all = host.contents.all();
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
                zip.putNextEntry(new ZipEntry("entities.xml"));
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hibernate-generic>\n");
                for (ContentEntityObject content : all) {
                    // Each object carries only its type, id, version, space key (for space
                    // content), title and body, far fewer fields than Confluence writes for
                    // content in its XML backup.
                    xml.append("<object class=\"").append(content.getType()).append("\" id=\"").append(content.getId())
                            .append("\" version=\"").append(content.getVersion()).append("\"")
                            .append(content instanceof SpaceContentEntityObject ? " space=\"" + Storage.escape(((SpaceContentEntityObject) content).getSpaceKey()) + "\"" : "")
                            .append("><title>").append(Storage.escape(content.getTitle())).append("</title><body>")
                            .append(Storage.escape(content.getBodyAsString())).append("</body></object>\n");
                }
                zip.write(xml.append("</hibernate-generic>\n").toString().getBytes(StandardCharsets.UTF_8));
                for (ContentEntityObject content : all) {
                    if (context.isExportAttachments() && content instanceof Attachment && host.contents.getAttachmentData((Attachment) content) != null) {
                        zip.putNextEntry(new ZipEntry("attachments/" + ((Attachment) content).getContainer().getId() + "/" + content.getId()));
                        zip.write(host.contents.getAttachmentData((Attachment) content));
                    }
                }
            }
            // Progress is set only once, to 100 when the zip is complete, where Confluence moves
            // the meter along as the export runs.
            progress.setPercentage(100);
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new ImportExportException("Export failed", e);
        }
    }

    /** /spaces/flyingpdf/pdfpageexport.action?pageId= and /exportword?pageId=: the page rendered for the export. */
    private static void export(HttpServletRequest request, HttpServletResponse response, String outputType) throws Exception {
        Host host = Host.get();
        String pageId = request.getParameter("pageId");
        AbstractPage page = pageId != null && pageId.matches("\\d+") ? host.contents.getAbstractPage(Long.parseLong(pageId)) : null;
        if (page == null || !host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            response.sendError(404, "No page " + pageId);
            return;
        }
        PageContext context = page.toPageContext();
        context.setOutputType(outputType);
        String html = "<html><head><title>" + Storage.escape(page.getTitle()) + "</title></head><body><h1>"
                + Storage.escape(page.getTitle()) + "</h1>" + host.renderer.render(page.getBodyAsString(), new DefaultConversionContext(context))
                + "</body></html>";
        response.setContentType(("word".equals(outputType) ? "application/msword" : "text/html") + ";charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + page.getTitle().replaceAll("[^\\w.-]", "_")
                + ("word".equals(outputType) ? ".doc" : ".html") + "\"");
        try (OutputStream out = response.getOutputStream()) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        }
    }
}
