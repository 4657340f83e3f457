/*
 * Transactional contract for a string key-value store.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface TalkStorageService {

    String get(String key);

    void set(String key, String value);

}
