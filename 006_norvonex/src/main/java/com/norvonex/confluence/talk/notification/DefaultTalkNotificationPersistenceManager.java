/*
 * Stores notification strings as key/value pairs in Bandana's global context, so every key is
 * shared rather than scoped to a space. Reads and writes go straight to the BandanaManager. Only
 * removal is wrapped in a SAL transaction callback. OldTalkNotificationManager reaches this class
 * through the TalkNotificationPersistenceManager interface and stores serialized XML through it.
 */
package com.norvonex.confluence.talk.notification;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkNotificationPersistenceManager implements TalkNotificationPersistenceManager {

    private BandanaManager bandanaManager;
    private TransactionTemplate transactionTemplate;

    public DefaultTalkNotificationPersistenceManager(BandanaManager bandanaManager, TransactionTemplate transactionTemplate) {
        this.bandanaManager = bandanaManager;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public Iterable<String> getKeys() {
        return bandanaManager.getKeys(ConfluenceBandanaContext.GLOBAL_CONTEXT);
    }

    @Override
    public String getValue(final String key) {
        // The value is cast to String to match setValue, which only writes strings. A value of
        // another type stored under the same key in the global context would throw
        // ClassCastException here.
        return (String) bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
    }

    @Override
    public void setValue(final String key, final String value) {
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key, value);
    }

    @Override
    public void removeValue(final String key) {
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // The key is captured from the enclosing method, which is why the parameter is
                // final.
                bandanaManager.removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
                // The callback has no result to report, so it returns null.
                return null;
            }
        });
    }
}
