// Stand-in for the app cloud migration (Confluence Cloud Migration Assistant): runs the apps' exported migration listeners, maps their ids and keeps what they upload.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.sal.api.user.UserKey;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloudMigration implements AppCloudMigrationGateway {
    /** In the cloud a page gets another id: here its server id plus this. */
    public static final long CLOUD_PAGE_OFFSET = 1_000_000_000L;

    /** One app's migration: what it uploaded by label, in order, and how often it asked for mappings. */
    public static final class Transfer {
        public final String id;
        public final String serverAppKey;
        public final Map<String, byte[]> uploads = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
        public int mappingRequests;

        Transfer(String id, String serverAppKey) {
            this.id = id;
            this.serverAppKey = serverAppKey;
        }

        public String text(String label) {
            byte[] data = uploads.get(label);
            return data == null ? null : new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    private final Host host;

    static {
        Web.ROUTES.put("/admin/migration/run", CloudMigration::runNow);
    }

    CloudMigration(Host host) {
        this.host = host;
    }

    /** Migrates every app that exports a DiscoverableListener, each in a transfer of its own, as the system (no user). */
    public List<Transfer> run() {
        List<Transfer> done = new ArrayList<>();
        for (Host.Exported export : host.exported) {
            if (java.util.Arrays.asList(export.interfaces()).contains(DiscoverableListener.class)) {
                DiscoverableListener listener = (DiscoverableListener) export.service();
                Transfer transfer = new Transfer(UUID.randomUUID().toString(), listener.getServerAppKey());
                transfers.put(transfer.id, transfer);
                ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                AuthenticatedUserThreadLocal.reset();
                try {
                    export.plugin().run(() -> listener.onStartAppMigration(this, transfer.id, new MigrationDetailsV1()));
                } finally {
                    AuthenticatedUserThreadLocal.set(user);
                }
                done.add(transfer);
            }
        }
        return done;
    }

    /** A stream for one piece of app data; what is written is kept under its label when the stream is closed. */
    public OutputStream createAppData(String transferId, String label) {
        Transfer transfer = transfer(transferId);
        return new ByteArrayOutputStream() {
            @Override
            public void close() {
                transfer.uploads.put(label, toByteArray());
            }
        };
    }

    /**
     * Cloud ids of server ids: `confluence:page` maps the id of existing content to its cloud id;
     * `identity:user` maps `confluence.userkey/<key>` and `email/<address>` of a known user to the account id
     * `cloud-<user name>`. Ids it does not know are left out.
     */
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
        Transfer transfer = transfer(transferId);
        synchronized (transfer) {
            transfer.mappingRequests++;
        }
        Map<String, String> mapped = new LinkedHashMap<>();
        for (String id : ids) {
            String cloudId = null;
            if ("confluence:page".equals(namespace) && id.matches("\\d+")) {
                ContentEntityObject content = host.contents.getById(Long.parseLong(id));
                cloudId = content == null ? null : String.valueOf(content.getId() + CLOUD_PAGE_OFFSET);
            } else if ("identity:user".equals(namespace) && id.startsWith("confluence.userkey/")) {
                ConfluenceUser user = host.users.getUserByKey(new UserKey(id.substring("confluence.userkey/".length())));
                cloudId = user == null ? null : "cloud-" + user.getName();
            } else if ("identity:user".equals(namespace) && id.startsWith("email/")) {
                String email = id.substring("email/".length());
                cloudId = host.users.all().stream().filter(u -> email.equalsIgnoreCase(u.getEmail()))
                        .map(u -> "cloud-" + u.getName()).findFirst().orElse(null);
            }
            if (cloudId != null) {
                mapped.put(id, cloudId);
            }
        }
        return mapped;
    }

    private Transfer transfer(String transferId) {
        Transfer transfer = transfers.get(transferId);
        if (transfer == null) {
            throw new IllegalArgumentException("No transfer " + transferId);
        }
        return transfer;
    }

    /**
     * POST /admin/migration/run: migrates the apps now (administrators only) and answers, per transfer,
     * what was uploaded under each label, with statistics.
     */
    private static void runNow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Host host = Host.get();
        if (!host.permissions.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            response.sendError(403, "Administrators only");
            return;
        }
        if (!"POST".equals(request.getMethod())) {
            response.sendError(405, "POST only");
            return;
        }
        ArrayNode list = ContentApi.JSON.createArrayNode();
        for (Transfer transfer : host.migration.run()) {
            ObjectNode node = list.addObject().put("transferId", transfer.id).put("serverAppKey", transfer.serverAppKey);
            ObjectNode uploads = node.putObject("uploads");
            long bytes = 0;
            synchronized (transfer.uploads) {
                for (Map.Entry<String, byte[]> upload : transfer.uploads.entrySet()) {
                    uploads.put(upload.getKey(), new String(upload.getValue(), StandardCharsets.UTF_8));
                    bytes += upload.getValue().length;
                }
            }
            node.putObject("statistics").put("uploads", transfer.uploads.size()).put("bytes", bytes)
                    .put("mappingRequests", transfer.mappingRequests);
        }
        response.setContentType("application/json;charset=UTF-8");
        ContentApi.JSON.writeValue(response.getWriter(), list);
    }
}
