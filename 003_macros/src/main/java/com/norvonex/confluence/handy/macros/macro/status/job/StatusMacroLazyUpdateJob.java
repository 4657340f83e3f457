/*
 * Applies queued status-name changes to status macros stored in pages, from a scheduled job. It
 * reads the IDs of pages with pending changes from the update cache. Inside one SAL transaction it
 * replays each page's changes in turn: it sets the acting user for the change, writes the new name
 * through the storage service, and then drops that change from the cache. A change leaves the
 * cache only after its write returns, so a change that fails stays queued for a later run.
 */
package com.norvonex.confluence.handy.macros.macro.status.job;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norvonex.confluence.handy.macros.macro.status.cache.StatusMacroUpdateCacheManager;
import com.norvonex.confluence.handy.macros.storage.StorageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class StatusMacroLazyUpdateJob implements JobRunner {

    private final StatusMacroUpdateCacheManager statusMacroUpdateCacheManager;
    private final StorageService storageService;

    private final UserAccessor userAccessor;

    private final TransactionTemplate transactionTemplate;

    public StatusMacroLazyUpdateJob(StatusMacroUpdateCacheManager statusMacroUpdateCacheManager,
                                    StorageService storageService,
                                    UserAccessor userAccessor,
                                    TransactionTemplate transactionTemplate) {
        this.statusMacroUpdateCacheManager = statusMacroUpdateCacheManager;
        this.storageService = storageService;

        this.userAccessor = userAccessor;

        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        // The keys are used directly, so the cache manager must return an empty collection rather
        // than null.
        final Collection<Long> pageIds = statusMacroUpdateCacheManager.getKeys();
        if (!pageIds.isEmpty()) {
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction() {
                    for (Long pageId : pageIds) {
                        try {
                            // change keys: 0 - status macro id, 1 - status name, 2 - user key
                            for (Map<Integer, String> change : new ArrayList<Map<Integer, String>>(statusMacroUpdateCacheManager.get(pageId))) {
                                // A missing or empty user key runs the update with no
                                // authenticated user. Otherwise the change's user is looked up and
                                // made current for the write.
                                if (!StringUtils.defaultString(change.get(2)).isEmpty()) {
                                    AuthenticatedUserThreadLocal.set(userAccessor.getUserByKey(new UserKey(change.get(2))));
                                } else {
                                    AuthenticatedUserThreadLocal.set(null);
                                }
                                // A non-numeric macro ID throws here, and the catch below then
                                // abandons the rest of this page's changes, which stay cached.
                                final int statusMacroId = Integer.parseInt(change.get(0));
                                final String statusName = change.get(1);

                                storageService.updateStatusName(pageId, statusMacroId, statusName);
                                statusMacroUpdateCacheManager.remove(pageId, change);
                            }
                        } catch (Exception e) {
                            // Catching per page lets the loop go on to the next page after one
                            // page fails.
                            log.error("Handy Status lazy macro update failed", e);
                        }
                    }
                    return null;
                }
            });
            // Clears the user left by the last change so the job thread does not keep acting as
            // that user.
            AuthenticatedUserThreadLocal.set(null);
        }
        return null;
    }

}
