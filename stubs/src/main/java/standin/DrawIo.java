// Stand-in for the draw.io app: its diagram REST, /rest/drawio/1.0/diagram/crud/[<name>/]<pageId>, answered from the page's diagram attachments.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class DrawIo {
    /** The media type of a draw.io diagram; the app keeps each diagram as an attachment of this type, named as the diagram. */
    public static final String DIAGRAM = "application/vnd.jgraph.mxfile";
    private static final String CRUD = "/rest/drawio/1.0/diagram/crud/";

    private DrawIo() {
    }

    static void serve() {
        Web.ROUTES.put(CRUD, DrawIo::crud);
    }

    /** GET: the named diagram of the page, or its first one, as {"pageId","name","revision","xml"}, for a user who may view the page. */
    private static void crud(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = request.getRequestURI().substring(CRUD.length()).split("/");
        String pageId = path[path.length - 1];
        String name = path.length > 1 ? URLDecoder.decode(path[0], StandardCharsets.UTF_8) : null;
        ContentEntityObject page = pageId.matches("\\d+") ? Host.get().contents.getById(Long.parseLong(pageId)) : null;
        Attachment diagram = null;
        for (Attachment attachment : page == null ? java.util.List.<Attachment>of() : page.getAttachments()) {
            if (diagram == null && DIAGRAM.equals(attachment.getMediaType()) && (name == null || name.equals(attachment.getFileName()))) {
                diagram = attachment;
            }
        }
        if (!"GET".equals(request.getMethod())) {
            response.sendError(405);
        } else if (AuthenticatedUserThreadLocal.get() == null) {
            response.sendError(401);
        } else if (page != null && !Host.get().permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            response.sendError(403);
        } else if (diagram == null) {
            response.sendError(404, "No diagram on " + pageId);
        } else {
            response.setContentType("application/json;charset=UTF-8");
            ContentApi.JSON.writeValue(response.getWriter(), ContentApi.JSON.createObjectNode().put("pageId", page.getId())
                    .put("name", diagram.getFileName()).put("revision", diagram.getVersion())
                    .put("xml", new String(Host.get().contents.getAttachmentData(diagram), StandardCharsets.UTF_8)));
        }
    }
}
