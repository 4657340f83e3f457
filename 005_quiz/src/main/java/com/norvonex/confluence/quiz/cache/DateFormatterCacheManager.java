/*
 * Gives out a DateFormatter built from a user's Confluence preferences and keeps one per user key
 * in a ConcurrentHashMap. Both public getters go through getUserDateFormatter, either with the
 * thread's authenticated user or with a given user. That method returns a cached formatter while
 * it is younger than ten minutes. Otherwise it rebuilds the formatter through storeDateFormatter,
 * which replaces the map entry. Entries are never removed, only replaced, so the map holds one
 * entry per distinct user key seen.
 */
package com.norvonex.confluence.quiz.cache;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DateFormatterCacheManager
{
    private UserAccessor userAccessor;
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;


    private Map<String, DateFormatterCache> cache;

    public DateFormatterCacheManager(UserAccessor userAccessor,
                                     FormatSettingsManager formatSettingsManager,
                                     LocaleManager localeManager)
    {
        this.userAccessor = userAccessor;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.cache = new ConcurrentHashMap<>();
    }

    /**
     * The thread-local user may be null for an anonymous request, which getUserKey maps to a
     * shared fallback key.
     */
    public DateFormatter getDateFormatter()
    {
        return getUserDateFormatter(AuthenticatedUserThreadLocal.get());
    }

    public DateFormatter getDateFormatter(ConfluenceUser user)
    {
        return getUserDateFormatter(user);
    }

    private DateFormatter getUserDateFormatter(ConfluenceUser user)
    {
        String userKey = getUserKey(user);

        if (!cache.containsKey(userKey))
        {
            return storeDateFormatter(user);
        }

        DateFormatterCache cache = this.cache.get(userKey);

        // Age counts from creation, not from the last read, so a frequently used formatter is
        // still rebuilt every ten minutes.
        if (cache.isExpired())
        {
            return storeDateFormatter(user);
        } else
        {
            return cache.get();
        }

    }


    /**
     * Builds the formatter from the user's preferences, the format settings and the locale
     * manager. It stores it with a fresh timestamp and returns the same instance it stored.
     */
    private DateFormatter storeDateFormatter(ConfluenceUser user)
    {

        ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(user);
        DateFormatter dateFormatter = preferences.getDateFormatter(formatSettingsManager, localeManager);

        cache.put(getUserKey(user), new DateFormatterCache(dateFormatter));

        return dateFormatter;
    }


    /**
     * Every null user gets the same fallback key, so all anonymous callers share one cached
     * formatter.
     */
    private String getUserKey(ConfluenceUser user)
    {
        return user != null ? user.getKey().getStringValue() : "";
    }


    private static class DateFormatterCache
    {
        private static final long LIFE_TIME_MS = 10 * 60 * 1000; // 10 minutes in milliseconds;

        private DateFormatter dateFormatter;
        private long timeStamp;


        public DateFormatterCache(DateFormatter dateFormatter)
        {

            this.dateFormatter = dateFormatter;
            this.timeStamp = System.currentTimeMillis();
        }

        public DateFormatter get()
        {
            return this.dateFormatter;
        }

        /**
         * An entry stamped at 1,000,000 ms is still fresh at 1,600,000 ms, because the comparison
         * is strict, and counts as expired from 1,600,001 ms on.
         */
        public boolean isExpired()
        {
            return timeStamp + LIFE_TIME_MS < System.currentTimeMillis();
        }
   }
}
