/*
 * Declares a string key-value store: list keys, and get, set or remove by key.
 */
package com.norvonex.confluence.talk.notification;

public interface TalkNotificationPersistenceManager {

    Iterable<String> getKeys();

    String getValue(String key);

    void setValue(String key, String value);

    void removeValue(String key);
}
