// Stand-in for the workbox (MyWork): keeps each user's notifications and lists them at /rest/mywork/1/notification.
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.LocalNotificationService;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Workbox implements LocalNotificationService {
    private final Map<String, List<Notification>> byUser = new ConcurrentHashMap<>();

    static {
        // The route is matched by prefix, so every address under /rest/mywork/ returns the
        // notification list for any HTTP method. The real workbox has separate endpoints for other
        // operations.
        Web.ROUTES.put("/rest/mywork/", Workbox::list);
    }

    /** Adds a notification for the user; one of the same application, entity and grouping id is replaced. */
    public Future<Notification> createOrUpdate(String username, Notification notification) {
        List<Notification> notifications = byUser.computeIfAbsent(username, u -> new CopyOnWriteArrayList<>());
        notifications.removeIf(n -> notification.getGroupingId() != null && Objects.equals(n.getGroupingId(), notification.getGroupingId())
                && Objects.equals(n.getApplication(), notification.getApplication()) && Objects.equals(n.getEntity(), notification.getEntity()));
        notifications.add(notification);
        return CompletableFuture.completedFuture(notification);
    }

    public List<Notification> of(String username) {
        return new ArrayList<>(byUser.getOrDefault(username, List.of()));
    }

    /** GET /rest/mywork/1/notification: the logged-in user's notifications of applications a plugin registers (a public RegistrationProvider), newest last. */
    private static void list(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (AuthenticatedUserThreadLocal.get() == null) {
            response.sendError(401);
            return;
        }
        ArrayNode list = ContentApi.JSON.createArrayNode();
        java.util.Set<String> registered = new java.util.HashSet<>();
        for (com.atlassian.mywork.service.RegistrationProvider provider : Host.get().exported(com.atlassian.mywork.service.RegistrationProvider.class)) {
            registered.add(provider.getApplication());
        }
        for (Notification n : Host.get().workbox.of(AuthenticatedUserThreadLocal.getUsername())) {
            if (!registered.contains(n.getApplication())) {
                continue;
            }
            list.addObject().put("application", n.getApplication()).put("entity", n.getEntity()).put("action", n.getAction())
                    .put("itemTitle", n.getItemTitle()).put("itemUrl", n.getItemUrl())
                    .put("iconUrl", n.getIconUrl()).put("description", n.getDescription()).put("metadata", n.getMetadata())
                    .put("groupingId", n.getGroupingId()).put("read", n.isRead());
        }
        response.setContentType("application/json;charset=UTF-8");
        ContentApi.JSON.writeValue(response.getWriter(), list);
    }
}
