// Stand-in for Confluence's mail: the work queues run at once, and each mail sent is written as a file into the outbox folder.
package standin;

import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.DataSource;

public class Mail implements MultiQueueTaskManager, DataSourceFactory, MailServerManager {
    private static final AtomicInteger SENT = new AtomicInteger();

    /** Runs the task now, in the calling thread; a failing task is reported and dropped, as the queue does. */
    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            System.err.println("standin: task of queue " + queueName + " failed: " + e);
            e.printStackTrace();
        }
    }

    /** The outbox stands in for the default SMTP server, so there always is one. */
    public boolean isDefaultSMTPMailServerDefined() {
        return true;
    }

    /** A user's avatar, to attach to a mail: users of the stand-in all have the default picture. */
    public DataSource getAvatar(User user) {
        return getServletContainerResource("/images/icons/profilepics/default.svg", "avatar_" + (user == null ? "anonymous" : user.getName()));
    }

    /** A file the host serves, by its path, under the name given; the stand-in's images are blank. */
    public DataSource getServletContainerResource(String path, String name) {
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
        return new javax.activation.DataSource() {
            public java.io.InputStream getInputStream() {
                return new java.io.ByteArrayInputStream(new byte[0]);
            }

            public java.io.OutputStream getOutputStream() {
                throw new UnsupportedOperationException("read only");
            }

            public String getContentType() {
                return type;
            }

            public String getName() {
                return name;
            }
        };
    }

    /** A plugin's web resources by module key and resource name, read from the plugin. */
    public java.util.Optional<com.atlassian.confluence.core.PluginDataSourceFactory> createForPlugin(String pluginKey) {
        Plugin plugin = Host.get().plugin(pluginKey);
        return plugin == null ? java.util.Optional.empty() : java.util.Optional.of((moduleKey, resourceName) ->
                WebResources.location(plugin, moduleKey, resourceName).map(location -> dataSource(plugin, location, resourceName)));
    }

    private static DataSource dataSource(Plugin plugin, String location, String name) {
        String type = java.net.URLConnection.guessContentTypeFromName(location);
        return new javax.activation.DataSource() {
            public java.io.InputStream getInputStream() {
                return plugin.openResource(location);
            }

            public java.io.OutputStream getOutputStream() {
                throw new UnsupportedOperationException("read only");
            }

            public String getContentType() {
                return type == null ? "application/octet-stream" : type;
            }

            public String getName() {
                return name;
            }
        };
    }

    /** A mail template of the current plugin: by its name, or under templates/email/html/ or templates/email/. */
    public static String render(String templateName, Map<String, Object> context) {
        for (String prefix : List.of("", "templates/email/html/", "templates/email/")) {
            Plugin plugin = Plugin.current();
            String name = prefix + templateName;
            if (prefix.isEmpty() || (plugin != null && plugin.getResource(name) != null)) {
                try {
                    return Velocity.render(name, context);
                } catch (IllegalArgumentException notFound) {
                    // try the next place
                }
            }
        }
        throw new IllegalArgumentException("Mail template not found: " + templateName);
    }

    /** Writes the mail as a file of the outbox: headers, a blank line, then the HTML body. */
    public static void send(User recipient, User sender, String replyTo, String subject, String body, List<DataSource> parts) {
        StringBuilder mail = new StringBuilder();
        mail.append("To: ").append(address(recipient)).append('\n');
        if (sender != null) {
            mail.append("From: ").append(address(sender)).append('\n');
        }
        if (replyTo != null) {
            mail.append("Reply-To: ").append(replyTo).append('\n');
        }
        mail.append("Subject: ").append(subject).append('\n');
        for (DataSource part : parts) {
            mail.append("Related-Part: ").append(part.getName()).append(" (").append(part.getContentType()).append(")\n");
        }
        mail.append("Content-Type: text/html; charset=UTF-8\n\n").append(body);
        int number = SENT.incrementAndGet();
        String to = recipient == null || recipient.getEmail() == null ? "unknown" : recipient.getEmail();
        Path file = Host.get().mailDir.resolve(String.format("%05d-%s.eml", number, to.replaceAll("[^A-Za-z0-9@._-]", "_")));
        try {
            Files.writeString(file, mail, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String address(User user) {
        if (user == null) {
            return "";
        }
        String name = user.getFullName();
        return name == null || name.isEmpty() ? String.valueOf(user.getEmail()) : name + " <" + user.getEmail() + ">";
    }
}
