/*
 * Routes Confluence content events to the status and reminder services. The three create events
 * all funnel into created(), the three update events into updated(), and label additions are
 * handled directly. Delivery depends on the Spring lifecycle: nothing arrives before
 * afterPropertiesSet registers the bean, and nothing after destroy unregisters it.
 */
package com.norvonex.confluence.handy.macros.listener;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroService;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Keeps status and reminder macros in step with content: created content (such as a copied page)
 * gets its own status macros and reminders, updated content publishes its draft status macros, and
 * a label added to content moves its labelled status macros to that label's status. It registers
 * itself on the event publisher once created and unregisters on destroy.
 */
@Slf4j
@Component
public class HandyContentEventListener implements InitializingBean, DisposableBean {
    private final EventPublisher eventPublisher;
    private final StatusMacroService statusMacroService;
    private final ReminderMacroService reminderMacroService;

    public HandyContentEventListener(EventPublisher eventPublisher, StatusMacroService statusMacroService,
                                     ReminderMacroService reminderMacroService) {
        this.eventPublisher = eventPublisher;
        this.statusMacroService = statusMacroService;
        this.reminderMacroService = reminderMacroService;
    }

    /**
     * Spring calls this once all constructor dependencies are set, so every handler below can rely
     * on both services being present when the first event arrives.
     */
    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    /**
     * Drops the publisher's reference on shutdown; without it the publisher could keep delivering
     * events to a destroyed bean.
     */
    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onPageCreate(PageCreateEvent event) {
        created(event.getPage());
    }

    @EventListener
    public void onBlogPostCreate(BlogPostCreateEvent event) {
        created(event.getBlogPost());
    }

    @EventListener
    public void onCommentCreate(CommentCreateEvent event) {
        created(event.getComment());
    }

    @EventListener
    public void onPageUpdate(PageUpdateEvent event) {
        updated(event.getPage());
    }

    @EventListener
    public void onBlogPostUpdate(BlogPostUpdateEvent event) {
        updated(event.getBlogPost());
    }

    @EventListener
    public void onCommentUpdate(CommentUpdateEvent event) {
        updated(event.getComment());
    }

    /**
     * Labels can be added to objects that are not content; those fail the instanceof check and are
     * ignored.
     */
    @EventListener
    public void onLabelAdd(LabelAddEvent event) {
        if (event.getLabelled() instanceof ContentEntityObject) {
            // Only the content id and the bare label name are passed on; the service decides which
            // labelled status macros the name matches and refreshes its cache itself.
            statusMacroService.updateLabelAndRefreshCache(((ContentEntityObject) event.getLabelled()).getId(), event.getLabel().getName());
        }
    }

    /**
     * A page, blog post or comment takes the same path; status macros are handled before
     * reminders, both keyed by the new content.
     */
    private void created(ContentEntityObject ceo) {
        log.debug("Content created, id = {}.", ceo.getId());
        statusMacroService.createStatusMacrosForCreatedContent(ceo);
        reminderMacroService.createReminderMacrosForCreatedContent(ceo);
    }

    /**
     * Only status macros react to an update; reminders are left as they are. The content's last
     * modifier is the user passed on for publishing the drafts.
     */
    private void updated(ContentEntityObject ceo) {
        log.debug("Content updated, id = {}.", ceo.getId());
        statusMacroService.publishStatusMacrosForUpdatedContent(ceo, ceo.getLastModifier());
    }
}
