/*
 * Caches an attachment id per attachment request, keyed by the five identifying fields of an
 * AttachmentParams. add, get and remove all derive the same key through getKey, so an entry can
 * only be found again with params that match on every one of those fields. The cache is obtained
 * from the platform CacheManager under a name built from this class's name. Its entries expire
 * after 30 minutes without access.
 */
package com.norvonex.confluence.quiz.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.norvonex.confluence.quiz.entity.AttachmentParams;

import java.util.concurrent.TimeUnit;

public class AttachmentsCacheManager {
    private static final String KEY = "quiz-ac";
    private Cache<String, Long> cache;

    public AttachmentsCacheManager(CacheManager cacheManager) {
        // No loader is passed, so values appear only through add. Each read or write restarts the
        // 30-minute access window.
        this.cache = cacheManager.getCache(getClass().getName() + ".cache", null,
                new CacheSettingsBuilder()
                        .expireAfterAccess(30, TimeUnit.MINUTES)
                        .build());
    }

    public void add(long attachmentId, AttachmentParams params) {
        // A second add with params that match on all five fields overwrites the earlier id.
        cache.put(getKey(params), attachmentId);
    }

    /**
     * A null result means no id is currently held for these params, either because none was added
     * or because it expired.
     */
    public Long get(AttachmentParams params) {
        return cache.get(getKey(params));
    }

    public void remove(AttachmentParams params) {
        cache.remove(getKey(params));
    }

    /**
     * Joins the prefix and the five fields with colons, so quizId 5, questionId 7, userId 3,
     * recordId 9 and id 2 give "quiz-ac:5:7:3:9:2".
     */
    private String getKey(AttachmentParams params) {
        return KEY + ":" + params.getQuizId() + ":" + params.getQuestionId() + ":" + params.getUserId()
                + ":" + params.getRecordId() + ":" + params.getId();
    }
}
