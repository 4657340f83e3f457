// Test helper of the Confluence stand-in: starts it with one plugin on a free port and talks to it as users do.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Starts the stand-in with one plugin, on a free port, and talks to it as users do. */
public class TestHost implements AutoCloseable {
    public static final ObjectMapper JSON = new ObjectMapper();
    public final Host host;
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private TestHost(Host host) {
        this.host = host;
    }

    /** The plugin is the one whose classes hold the given class. */
    public static TestHost start(Class<?> pluginClass) throws Exception {
        return start(pluginClass, null);
    }

    public static TestHost start(Class<?> pluginClass, Consumer<Host> beforePlugins) throws Exception {
        URL root = pluginClass.getProtectionDomain().getCodeSource().getLocation();
        return new TestHost(Host.start(0, null, null, List.of(root), beforePlugins));
    }

    public record Response(int status, String body, HttpResponse<String> raw) {
        public JsonNode json() throws Exception {
            return JSON.readTree(body);
        }

        public String header(String name) {
            return raw.headers().firstValue(name).orElse(null);
        }
    }

    public Response get(String user, String path) throws Exception {
        return send(user, HttpRequest.newBuilder(uri(path)).GET());
    }

    public Response delete(String user, String path) throws Exception {
        return send(user, HttpRequest.newBuilder(uri(path)).DELETE());
    }

    public Response post(String user, String path, Map<String, ?> form) throws Exception {
        return form(user, "POST", path, form);
    }

    /** A request with a form body, by any method (e.g. a DELETE with form parameters). */
    public Response form(String user, String method, String path, Map<String, ?> form) throws Exception {
        return send(user, HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, HttpRequest.BodyPublishers.ofString(form(form))));
    }

    public Response json(String user, String method, String path, Object body) throws Exception {
        String text = body instanceof String ? (String) body : JSON.writeValueAsString(body);
        return send(user, HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(text)));
    }

    private Response send(String user, HttpRequest.Builder request) throws Exception {
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Response(response.statusCode(), response.body(), response);
    }

    private URI uri(String path) {
        return URI.create(host.baseUrl() + path);
    }

    /** A form body; a value that is a collection gives the name once for each of its elements. */
    public static String form(Map<String, ?> form) {
        return form.entrySet().stream().flatMap(e -> (e.getValue() instanceof java.util.Collection<?> c ? c.stream() : java.util.stream.Stream.of(e.getValue()))
                .map(v -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8)))
                .collect(Collectors.joining("&"));
    }

    /** Makes a space through the content API, as the user. */
    public void space(String user, String key) throws Exception {
        check(json(user, "POST", "/rest/api/space", Map.of("key", key, "name", key + " space")));
    }

    /** Makes a page with a storage body through the content API, as the user, and answers its id. */
    public long page(String user, String spaceKey, String title, String storage) throws Exception {
        Map<String, Object> page = Map.of("type", "page", "title", title, "space", Map.of("key", spaceKey),
                "body", Map.of("storage", Map.of("value", storage, "representation", "storage")));
        return check(json(user, "POST", "/rest/api/content", page)).json().path("id").asLong();
    }

    /** Saves a new version of the page with the body, through the content API, as the user. */
    public void edit(String user, long pageId, String storage) throws Exception {
        JsonNode page = check(get(user, "/rest/api/content/" + pageId)).json();
        check(json(user, "PUT", "/rest/api/content/" + pageId, Map.of("type", "page", "title", page.path("title").asText(),
                "version", Map.of("number", page.path("version").path("number").asInt() + 1),
                "body", Map.of("storage", Map.of("value", storage, "representation", "storage")))));
    }

    /** Restricts editing of the page to alice, as alice does through the content API. */
    public void restrictEditing(long pageId) throws Exception {
        check(json("alice", "PUT", "/rest/api/content/" + pageId + "/restriction",
                List.of(Map.of("operation", "update", "restrictions", Map.of("user", List.of(Map.of("username", "alice")))))));
    }

    /** The ids of the content a CQL search through the content API finds for the user. */
    public List<Long> search(String user, String cql) throws Exception {
        List<Long> ids = new java.util.ArrayList<>();
        check(get(user, "/rest/api/search?cql=" + URLEncoder.encode(cql, StandardCharsets.UTF_8))).json().path("results")
                .forEach(result -> ids.add(result.path("content").path("id").asLong()));
        return ids;
    }

    /** Attaches a file to content through the content API, as the user does with a multipart upload. */
    public Response attach(String user, long contentId, String fileName, String mediaType, String text) throws Exception {
        String boundary = "standin-" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + mediaType + "\r\n\r\n" + text + "\r\n--" + boundary + "--\r\n";
        return check(send(user, HttpRequest.newBuilder(uri("/rest/api/content/" + contentId + "/child/attachment"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body))));
    }

    /** Gives the plugin under test a valid UPM licence, as only a test may. */
    public void license() {
        host.licences().set(host.plugins().get(0).getKey(), new com.atlassian.upm.api.license.entity.PluginLicense() {
            public com.atlassian.upm.api.util.Option<com.atlassian.upm.api.license.entity.LicenseError> getError() {
                return com.atlassian.upm.api.util.Option.none();
            }

            public com.atlassian.upm.api.util.Option<Integer> getEdition() {
                return com.atlassian.upm.api.util.Option.some(500);
            }

            public boolean isEvaluation() {
                return false;
            }

            public com.atlassian.upm.api.license.entity.LicenseType getLicenseType() {
                return com.atlassian.upm.api.license.entity.LicenseType.COMMERCIAL;
            }

            public com.atlassian.upm.api.util.Option<String> getSupportEntitlementNumber() {
                return com.atlassian.upm.api.util.Option.some("SEN-TEST-1");
            }

            public com.atlassian.upm.api.util.Option<org.joda.time.DateTime> getExpiryDate() {
                return com.atlassian.upm.api.util.Option.none();
            }
        });
    }

    /** The mails written to the outbox so far, oldest first. */
    public List<String> mails() throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(host.mailDir())) {
            return files.sorted().map(f -> {
                try {
                    return java.nio.file.Files.readString(f);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }).toList();
        }
    }

    public static Response check(Response response) {
        if (response.status() >= 300) {
            throw new AssertionError("HTTP " + response.status() + ": " + response.body());
        }
        return response;
    }

    @Override
    public void close() throws Exception {
        host.stop();
    }
}
