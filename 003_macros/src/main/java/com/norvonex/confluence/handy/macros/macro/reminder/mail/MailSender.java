/*
 * Builds and queues one reminder email for one recipient. send picks texts by the recipient's
 * locale. When the rendered description is empty, it falls back to a default message naming the
 * author and the current date in the recipient's date format. It then fills a Velocity context for
 * the mail template and builds a pre-rendered queue item with the author's avatar and a page icon
 * attached as related parts. The rendered item is added to the task manager's "mail" queue.
 */
package com.norvonex.confluence.handy.macros.macro.reminder.mail;

import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.template.MailNotificationQueueItem;
import com.atlassian.confluence.mail.template.PreRenderedMailNotificationQueueItem;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.core.task.MultiQueueTaskManager;

import java.util.Date;
import java.util.Map;

import javax.activation.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MailSender {
    private final MultiQueueTaskManager taskManager;
    private final I18NBeanFactory i18NBeanFactory;
    private final LocaleManager localeManager;
    private final FormatSettingsManager formatSettingsManager;
    private final DataSourceFactory dataSourceFactory;

    public MailSender(MultiQueueTaskManager taskManager, I18NBeanFactory i18NBeanFactory, LocaleManager localeManager,
                      FormatSettingsManager formatSettingsManager, DataSourceFactory dataSourceFactory) {
        this.taskManager = taskManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.localeManager = localeManager;
        this.formatSettingsManager = formatSettingsManager;
        this.dataSourceFactory = dataSourceFactory;
    }

    public void send(AbstractPage page, ConfluenceUser user, ConfluenceUser author, String textHtml, int id) throws Exception {
        // The recipient's locale, not the author's, selects the language of the subject, the
        // default text and the i18n bean given to the template.
        I18NBean i18n = i18NBeanFactory.getI18NBean(localeManager.getLocale(user));
        // Only an empty string triggers the default text, so textHtml must be non-null; a
        // description that renders to "" becomes the localized default with the author's full name
        // and today's date formatted per the recipient's preferences.
        if (textHtml.isEmpty()) {
            ConfluenceUserPreferences userPreferences = MailNotificationQueueItem.getUserAccessor().getConfluenceUserPreferences(user);
            DateFormatter dateFormatter = userPreferences.getDateFormatter(formatSettingsManager, localeManager);
            textHtml = i18n.getText("handy.reminder.mail.default-text", new Object[]{author.getFullName(), dateFormatter.format(new Date())});
        }
        // The avatar is used twice: its name goes into the template context, and the data source
        // itself is attached as a related body part below.
        DataSource avatar = dataSourceFactory.getAvatar(author);
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("author", author);
        context.put("avatar", avatar.getName());
        context.put("page", page);
        context.put("textHtml", textHtml);
        context.put("id", id);
        context.put("i18n", i18n);
        // The subject is the localized prefix followed directly by the space title, " > " and the
        // page title, e.g. prefix + "Team > Weekly sync"; no separator is added after the prefix.
        String subject = i18n.getText("handy.reminder.mail.subject") + page.getSpace().getDisplayTitle() + " > " + page.getTitle();
        log.debug("Handy MailSender -- author = {}, avatar = {}, pageID = {}, textHtml = {}, id = {}, subject = {}.",
                author.getKey(), avatar.getName(), page.getId(), textHtml, id, subject);
        // The mail goes out as the author with replies directed to the author's address, and the
        // page icon is attached under the name email-view.png.
        PreRenderedMailNotificationQueueItem item = PreRenderedMailNotificationQueueItem.with(user, "handy-reminder-mail-template.vm", subject)
                .andContext(context).andSender(author).andRelatedBodyPart(avatar).andReplyTo(author.getEmail())
                .andRelatedBodyPart(dataSourceFactory.getServletContainerResource("/images/icons/contenttypes/page_16.png", "email-view.png"))
                .build();
        // render() is called before queuing, so the template is rendered during this call and the
        // queued task carries finished content.
        item.render();
        taskManager.addTask("mail", item);
        log.debug("Handy MailSender -- task added.");
    }
}
