// Stand-in for Confluence: a notification mail whose body is a velocity template of the calling plugin.
package com.atlassian.confluence.mail.template;

import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

import standin.Mail;
import standin.Plugin;

public class PreRenderedMailNotificationQueueItem extends MailNotificationQueueItem {
    private final User recipient;
    private final String templateName;
    private final String subject;
    private final Map<String, Object> context = new HashMap<>();
    private final List<DataSource> relatedBodyParts = new ArrayList<>();
    private User sender;
    private String replyTo;
    private Plugin plugin;
    private String body;

    private PreRenderedMailNotificationQueueItem(User recipient, String templateName, String subject) {
        this.recipient = recipient;
        this.templateName = templateName;
        this.subject = subject;
    }

    public static Builder with(User recipient, String templateName, String subject) {
        return new Builder(new PreRenderedMailNotificationQueueItem(recipient, templateName, subject));
    }

    /** Renders the body now, with the context given, in the plugin that built the mail. */
    public void render() {
        if (body == null) {
            body = plugin == null ? Mail.render(templateName, context) : plugin.callUnchecked(() -> Mail.render(templateName, context));
        }
    }

    public void execute() {
        render();
        Mail.send(recipient, sender, replyTo, subject, body, relatedBodyParts);
    }

    public static class Builder {
        private final PreRenderedMailNotificationQueueItem item;

        private Builder(PreRenderedMailNotificationQueueItem item) {
            this.item = item;
        }

        public Builder andContext(Map<String, Object> context) {
            item.context.putAll(context);
            return this;
        }

        public Builder andSender(User sender) {
            item.sender = sender;
            return this;
        }

        public Builder andReplyTo(String replyTo) {
            item.replyTo = replyTo;
            return this;
        }

        public Builder andRelatedBodyPart(DataSource dataSource) {
            item.relatedBodyParts.add(dataSource);
            return this;
        }

        public PreRenderedMailNotificationQueueItem build() {
            item.plugin = Plugin.current();
            return item;
        }
    }
}
