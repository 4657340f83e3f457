/*
 * Finds the pages that use a status set, or one status within it, and separates the pages the
 * current user can read from a count of the pages they cannot. Macros that have a page ID are
 * fetched from StatusMacroManager in batches of USAGE_LIMIT. A page is kept only if it exists and
 * its stored content still holds that macro's ID. Collection stops after a short batch, after six
 * batches, or once the page count reaches the limit.
 */
package com.norvonex.confluence.handy.macros.macro.status.impl;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.core.bean.EntityObject;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroUsageService;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetUsageDto;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.storage.StorageService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class DefaultStatusMacroUsageService implements StatusMacroUsageService {

    /**
     * Used both as the batch size and as the page count at which scanning stops.
     */
    private static final int USAGE_LIMIT = 50;

    private final PageManager pageManager;
    private final StorageService storageService;
    private final StatusMacroManager statusMacroManager;
    private final HandyPermissionService handyPermissionService;

    @Override
    public StatusSetUsageDto getStatusSetUsage(int statusSetId) {
        // The lambda receives each batch offset from getStatusMacroUsage.
        Map<Long, AbstractPage> pages =
                getStatusMacroUsage(offset -> statusMacroManager
                        .getStatusMacrosWhereConfluencePageIdIsNotNull(statusSetId, offset, USAGE_LIMIT));
        return toStatusMacroUsageDto(pages);
    }

    @Override
    public StatusSetUsageDto getStatusUsage(int statusSetId, int statusId) {
        Map<Long, AbstractPage> pages =
                getStatusMacroUsage(offset -> statusMacroManager
                        .getStatusMacrosWhereConfluencePageIdIsNotNull(statusSetId, statusId, offset, USAGE_LIMIT));
        return toStatusMacroUsageDto(pages);
    }

    /**
     * The restricted count is the total number of pages minus the readable ones. For example, 12
     * found pages with 9 readable gives 3.
     */
    private StatusSetUsageDto toStatusMacroUsageDto(final Map<Long, AbstractPage> pages) {
        Map<Long, AbstractPage> permittedPageById = pages.values().stream()
                .filter(handyPermissionService::hasCurrentUserEntityReadPermission)
                .collect(Collectors.toMap(EntityObject::getId, page -> page));
        int restrictedPagesCount = pages.size() - permittedPageById.size();
        return new StatusSetUsageDto(restrictedPagesCount, permittedPageById);
    }

    private void findPagesForStatusMacro(final Map<Long, AbstractPage> pages,
                                         final Collection<StatusMacroDto> statusMacrosWhereConfluencePageIdIsNotNull) {
        for (StatusMacroDto statusMacro : statusMacrosWhereConfluencePageIdIsNotNull) {
            // The get() relies on the batch holding only macros that have a page ID; an absent one
            // would throw.
            final long confluencePageId = statusMacro.getConfluencePageId().get();
            // Pages already accepted are not loaded again, but a page rejected for one macro is
            // checked again for the next macro that points to it.
            if (!pages.containsKey(confluencePageId)) {
                final AbstractPage page = pageManager.getAbstractPage(confluencePageId);
                // A null page is skipped, and so is a record whose macro ID no longer appears in
                // the page's stored content.
                if (page != null && storageService.isStatusMacroPresentInContentStorage(page, statusMacro.getId())) {
                    pages.put(confluencePageId, page);
                }
            }
        }
    }

    private Map<Long, AbstractPage> getStatusMacroUsage(
            final Function<Integer, Collection<StatusMacroDto>> statusMacroSupplier) {
        final Map<Long, AbstractPage> pageById = new HashMap<>();
        // Scans at most six batches of macros, stopping once enough pages are found
        for (int offset = 0; pageById.size() < USAGE_LIMIT && (offset < 6 * USAGE_LIMIT);
             offset += USAGE_LIMIT) {
            final Collection<StatusMacroDto> statusMacros = statusMacroSupplier.apply(offset);
            findPagesForStatusMacro(pageById, statusMacros);
            // A batch shorter than USAGE_LIMIT means no further rows remain, so the loop stops
            // early.
            if (statusMacros.size() < USAGE_LIMIT) {
                break;
            }
        }
        return pageById;
    }
}
