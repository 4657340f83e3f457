// Stand-in for Confluence's mail: the work queues run at once, and each mail sent is written as a file into the outbox folder.
package standin;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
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

public class Mail implements MultiQueueTaskManager {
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
