/*
 * Picks the date formatter for whoever is logged in on the calling thread.
 */
package com.norvonex.confluence.handy.macros.manager;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.norvonex.confluence.handy.macros.util.UserLocaleConfiguration;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Gives the date formatter of the current user, following the user's date-format preferences.
 */
@Component
@RequiredArgsConstructor
public class HandyDateFormatter {
    private final UserLocaleConfiguration userLocaleConfiguration;

    public DateFormatter getDateFormatter() {
        // AuthenticatedUserThreadLocal holds the user of the current request thread, null when
        // anonymous, so the result depends on the thread the call is made on.
        return userLocaleConfiguration.getDateFormatter(AuthenticatedUserThreadLocal.get());
    }
}
