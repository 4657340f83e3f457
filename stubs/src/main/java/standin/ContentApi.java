// Stand-in for Confluence's content REST API (/rest/api): spaces, content, labels, attachments, restrictions.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public final class ContentApi {
    static final ObjectMapper JSON = new ObjectMapper();

    private ContentApi() {
    }

    /** An answer with a status other than 200. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Host host = Host.get();
        String[] path = request.getRequestURI().substring("/rest/api/".length()).split("/");
        String method = request.getMethod();
        JsonNode answer;
        try {
            answer = switch (path[0]) {
                case "space" -> space(host, method, path, request);
                case "content" -> content(host, method, path, request);
                default -> throw new Failure(404, "No such resource");
            };
        } catch (Failure f) {
            response.setStatus(f.status);
            answer = JSON.createObjectNode().put("statusCode", f.status).put("message", f.getMessage());
        }
        if (answer == null) {
            response.setStatus(204);
            return;
        }
        response.setContentType("application/json;charset=UTF-8");
        JSON.writeValue(response.getWriter(), answer);
    }

    private static ConfluenceUser user() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            throw new Failure(401, "Log in first");
        }
        return user;
    }

    private static void check(boolean permitted) {
        if (!permitted) {
            throw new Failure(403, "Not permitted");
        }
    }

    private static JsonNode body(HttpServletRequest request) throws IOException {
        return JSON.readTree(request.getInputStream());
    }

    private static JsonNode space(Host host, String method, String[] path, HttpServletRequest request) throws IOException {
        if (path.length == 1) {
            if ("POST".equals(method)) {
                JsonNode body = body(request);
                String key = body.path("key").asText();
                if (!key.matches("[A-Za-z0-9]+")) {
                    throw new Failure(400, "A space key is letters and digits");
                }
                if (host.contents.getSpace(key) != null) {
                    throw new Failure(400, "A space with key " + key + " already exists");
                }
                return space(host.contents.createSpace(key, body.path("name").asText(key), user()));
            }
            // All visible spaces come at once with only size and results, and start and limit are
            // ignored; Confluence pages this list and adds start, limit and _links.
            ArrayNode results = JSON.createArrayNode();
            for (Space space : host.contents.getAllSpaces()) {
                if (host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
                    results.add(space(space));
                }
            }
            return JSON.createObjectNode().put("size", results.size()).set("results", results);
        }
        Space space = host.contents.getSpace(path[1]);
        if (space == null || !host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
            throw new Failure(404, "No space with key " + path[1]);
        }
        if (path.length == 3 && path[2].equals("permission") && "PUT".equals(method)) {
            check(host.permissions.hasPermission(user(), Permission.ADMINISTER, space));
            JsonNode body = body(request);
            JsonNode subject = body.path("subject");
            String type = subject.path("type").asText();
            List<String> types = new ArrayList<>();
            body.path("permissions").forEach(p -> types.add(p.asText()));
            host.permissions.setSpacePermissions(space.getKey(),
                    "anonymous".equals(type) ? "anonymous" : type + ":" + subject.path("identifier").asText(), types);
            return null;
        }
        if (path.length == 2 && "PUT".equals(method)) {
            check(host.permissions.hasPermission(user(), Permission.ADMINISTER, space));
            host.contents.updateSpace(space, body(request).path("name").asText(space.getName()));
        }
        return space(space);
    }

    static ObjectNode space(Space space) {
        // The type is always global here, while Confluence gives personal for a user's personal
        // space.
        ObjectNode node = JSON.createObjectNode().put("id", space.getId()).put("key", space.getKey())
                .put("name", space.getName()).put("type", "global");
        if (space.getHomePage() != null) {
            node.putObject("homepage").put("id", String.valueOf(space.getHomePage().getId()));
        }
        node.putObject("_links").put("webui", space.getUrlPath());
        return node;
    }

    private static JsonNode content(Host host, String method, String[] path, HttpServletRequest request) throws IOException {
        if (path.length == 1) {
            return "POST".equals(method) ? create(host, body(request)) : find(host, request);
        }
        ContentEntityObject content = path[1].matches("\\d+") ? host.contents.getById(Long.parseLong(path[1])) : null;
        if (content == null || content.isDeleted() || !content.isLatestVersion()
                || !host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content)) {
            throw new Failure(404, "No content with id " + path[1]);
        }
        if (path.length == 2) {
            switch (method) {
                case "PUT" -> {
                    check(host.permissions.hasPermission(user(), Permission.EDIT, content));
                    JsonNode body = body(request);
                    int version = body.path("version").path("number").asInt();
                    if (version != content.getVersion() + 1) {
                        throw new Failure(409, "Version must be " + (content.getVersion() + 1));
                    }
                    host.contents.update(content, body.path("title").asText(content.getTitle()),
                            body.path("body").path("storage").path("value").asText(content.getBodyAsString()),
                            body.path("version").path("message").asText(null));
                    return content(content);
                }
                case "DELETE" -> {
                    check(host.permissions.hasPermission(user(), Permission.REMOVE, content));
                    host.contents.trash(content);
                    return null;
                }
                default -> {
                    return content(content);
                }
            }
        }
        switch (path[2]) {
            case "label" -> {
                if (!"GET".equals(method)) {
                    check(host.permissions.hasPermission(user(), Permission.EDIT, content));
                }
                if ("POST".equals(method)) {
                    JsonNode body = body(request);
                    for (JsonNode label : body.isArray() ? body : JSON.createArrayNode().add(body)) {
                        host.contents.addLabel(content, new Label(label.path("name").asText().toLowerCase(),
                                Namespace.getNamespace(label.path("prefix").asText("global"))));
                    }
                } else if ("DELETE".equals(method) && path.length == 4) {
                    host.contents.removeLabel(content, new Label(path[3]));
                    return null;
                }
                return labels(content);
            }
            case "child" -> {
                // With no type after child this answers the pages themselves; Confluence's bare
                // child resource answers an object keyed by child type instead.
                String type = path.length > 3 ? path[3] : "page";
                if ("POST".equals(method) && "attachment".equals(type)) {
                    check(host.permissions.hasPermission(user(), Permission.EDIT, content));
                    ArrayNode results = JSON.createArrayNode();
                    try {
                        // No X-Atlassian-Token header is asked for here, while Confluence blocks
                        // multipart attachment uploads that lack it.
                        for (Part part : request.getParts()) {
                            if ("file".equals(part.getName()) && part.getSubmittedFileName() != null) {
                                String mediaType = part.getContentType() == null ? "application/octet-stream" : part.getContentType();
                                results.add(content(host.contents.addAttachment(content, part.getSubmittedFileName(),
                                        mediaType, part.getInputStream().readAllBytes(), user())));
                            }
                        }
                    } catch (javax.servlet.ServletException e) {
                        throw new Failure(400, "Send the file as multipart/form-data field \"file\"");
                    }
                    return JSON.createObjectNode().put("size", results.size()).set("results", results);
                }
                List<? extends ContentEntityObject> children = switch (type) {
                    case "comment" -> content.getComments();
                    case "attachment" -> content.getAttachments();
                    default -> content instanceof Page ? ((Page) content).getSortedChildren() : List.of();
                };
                return results(children);
            }
            case "restriction" -> {
                check("PUT".equals(method) && host.permissions.hasPermission(user(), Permission.EDIT, content));
                for (JsonNode restriction : body(request)) {
                    Set<String> subjects = new HashSet<>();
                    restriction.path("restrictions").path("user").forEach(u -> subjects.add("user:" + u.path("username").asText()));
                    restriction.path("restrictions").path("group").forEach(g -> subjects.add("group:" + g.path("name").asText()));
                    host.permissions.setRestriction(content.getId(), restriction.path("operation").asText(), subjects);
                }
                return null;
            }
            default -> throw new Failure(404, "No such resource");
        }
    }

    private static JsonNode create(Host host, JsonNode body) {
        ConfluenceUser user = user();
        String type = body.path("type").asText("page");
        String storage = body.path("body").path("storage").path("value").asText("");
        String title = body.path("title").asText();
        ContentEntityObject created;
        if ("comment".equals(type)) {
            ContentEntityObject container = host.contents.getById(body.path("container").path("id").asLong());
            if (container == null || !host.permissions.hasPermission(user, Permission.VIEW, container)) {
                throw new Failure(404, "No container " + body.path("container").path("id").asText());
            }
            check(host.permissions.hasSpacePermission(Permissions.COMMENT, ((SpaceContentEntityObject) container).getSpace(), user)
                    || host.permissions.isConfluenceAdministrator(user));
            JsonNode ancestors = body.path("ancestors");
            Comment parent = ancestors.size() > 0 ? (Comment) host.contents.getById(ancestors.get(ancestors.size() - 1).path("id").asLong()) : null;
            created = host.contents.createComment(container, parent, storage, user);
        } else {
            Space space = host.contents.getSpace(body.path("space").path("key").asText());
            if (space == null || !host.permissions.hasPermission(user, Permission.VIEW, space)) {
                throw new Failure(404, "No space " + body.path("space").path("key").asText());
            }
            if (title.isBlank()) {
                throw new Failure(400, "A title is needed");
            }
            check(host.permissions.hasPermission(user, Permission.EDIT, space));
            if ("blogpost".equals(type)) {
                created = host.contents.createBlogPost(space, title, storage, user);
            } else {
                if (host.contents.findPage(space.getKey(), title) != null) {
                    throw new Failure(400, "A page titled " + title + " already exists in " + space.getKey());
                }
                JsonNode ancestors = body.path("ancestors");
                Page parent = ancestors.size() > 0 ? (Page) host.contents.getAbstractPage(ancestors.get(ancestors.size() - 1).path("id").asLong())
                        : space.getHomePage();
                created = host.contents.createPage(space, title, storage, parent, user);
            }
        }
        return content(created);
    }

    private static JsonNode find(Host host, HttpServletRequest request) {
        String spaceKey = request.getParameter("spaceKey");
        String title = request.getParameter("title");
        String type = request.getParameter("type") == null ? "page" : request.getParameter("type");
        List<ContentEntityObject> found = new ArrayList<>();
        for (ContentEntityObject content : host.contents.all()) {
            if (content.getType().equals(type) && (title == null || title.equals(content.getTitle()))
                    && (spaceKey == null || (content instanceof SpaceContentEntityObject
                    && spaceKey.equals(((SpaceContentEntityObject) content).getSpaceKey())))
                    && host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content)) {
                found.add(content);
            }
        }
        return results(found);
    }

    /**
     * Every match is returned with only size and results; Confluence pages such lists, honouring
     * start and limit and adding them with _links.
     */
    static ObjectNode results(List<? extends ContentEntityObject> contents) {
        ArrayNode results = JSON.createArrayNode();
        contents.forEach(c -> results.add(content(c)));
        return JSON.createObjectNode().put("size", results.size()).set("results", results);
    }

    private static ObjectNode labels(ContentEntityObject content) {
        ArrayNode results = JSON.createArrayNode();
        for (Label label : content.getLabels()) {
            results.addObject().put("prefix", label.getNamespace().getPrefix()).put("name", label.getName());
        }
        return JSON.createObjectNode().put("size", results.size()).set("results", results);
    }

    /** Content in the shape Confluence's REST API gives it, with its storage body, version, space and labels. */
    static ObjectNode content(ContentEntityObject content) {
        // Body, version, space, ancestors and labels are always included whatever the expand
        // parameter says; Confluence leaves most of these out unless they are expanded.
        ObjectNode node = JSON.createObjectNode().put("id", String.valueOf(content.getId())).put("type", content.getType())
                .put("status", content.getContentStatus()).put("title", content.getTitle());
        if (content instanceof SpaceContentEntityObject && ((SpaceContentEntityObject) content).getSpace() != null) {
            node.set("space", space(((SpaceContentEntityObject) content).getSpace()));
        }
        ObjectNode version = node.putObject("version").put("number", content.getVersion())
                .put("when", iso(content.getLastModificationDate())).put("message", content.getVersionComment());
        if (content.getLastModifier() != null) {
            version.putObject("by").put("username", content.getLastModifier().getName())
                    .put("displayName", content.getLastModifier().getFullName())
                    .put("userKey", content.getLastModifier().getKey().getStringValue());
        }
        if (content instanceof Page) {
            ArrayNode ancestors = node.putArray("ancestors");
            for (Page ancestor : ((Page) content).getAncestors()) {
                ancestors.addObject().put("id", String.valueOf(ancestor.getId())).put("type", "page").put("title", ancestor.getTitle());
            }
        }
        ContentEntityObject container = content instanceof Comment ? ((Comment) content).getContainer()
                : content instanceof Attachment ? ((Attachment) content).getContainer() : null;
        if (container != null) {
            node.putObject("container").put("id", String.valueOf(container.getId())).put("type", container.getType())
                    .put("title", container.getTitle());
        }
        if (content instanceof Attachment) {
            node.putObject("extensions").put("mediaType", ((Attachment) content).getMediaType())
                    .put("fileSize", ((Attachment) content).getFileSize());
        } else {
            node.putObject("body").putObject("storage").put("value", content.getBodyAsString()).put("representation", "storage");
        }
        node.putObject("metadata").set("labels", labels(content));
        ObjectNode links = node.putObject("_links").put("webui", content.getUrlPath());
        if (content instanceof Attachment) {
            links.put("download", ((Attachment) content).getDownloadPath());
        }
        return node;
    }

    private static String iso(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(date);
    }
}
