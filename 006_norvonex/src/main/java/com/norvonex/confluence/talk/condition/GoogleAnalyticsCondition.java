/*
 * Shows the attached web item only when the plugin settings have Google Analytics enabled. The
 * setting is read inside a transaction on each evaluation, and the Object result is unboxed to
 * boolean.
 */
package com.norvonex.confluence.talk.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.confluence.talk.ao.service.TalkSettingsService;

public class GoogleAnalyticsCondition extends BaseConfluenceCondition {

    private final TalkSettingsService talkSettingsService;
    private final TransactionTemplate transactionTemplate;

    public GoogleAnalyticsCondition(TalkSettingsService talkSettingsService, TransactionTemplate transactionTemplate) {
        this.talkSettingsService = talkSettingsService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * The context argument is ignored, so the result depends only on the stored setting.
     */
    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        return (boolean) transactionTemplate.execute(() -> talkSettingsService.isGoogleAnalyticsEnabled());
    }
}
