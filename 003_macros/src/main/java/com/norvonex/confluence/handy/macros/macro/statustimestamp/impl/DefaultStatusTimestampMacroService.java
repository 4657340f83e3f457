package com.norvonex.confluence.handy.macros.macro.statustimestamp.impl;

import com.atlassian.confluence.core.ContentEntityObject;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroHistoryManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroManager;
import com.norvonex.confluence.handy.macros.macro.status.dao.StatusMacroIdMapDao;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroChangeDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;
import com.norvonex.confluence.handy.macros.macro.statustimestamp.StatusTimestampMacroService;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentManager;
import com.norvonex.confluence.handy.macros.storage.StorageService;
import com.norvonex.confluence.handy.macros.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DefaultStatusTimestampMacroService implements StatusTimestampMacroService {
    private final TimeFormatter timeFormatter;
    private final StorageService storageService;
    private final StatusMacroManager statusMacroManager;
    private final StatusMacroIdMapDao statusMacroIdMapDao;
    private final ConfluenceContentManager contentManager;
    private final StatusMacroHistoryManager statusMacroHistoryManager;

    @Override
    public String getLastStatusTimestamp(int statusMacroId, String format) {
        // Throws if no change was recorded for this ID, so callers must only pass IDs that have
        // history.
        StatusMacroChangeDto lastStatusMacroChange = statusMacroHistoryManager.getLastStatusMacroChange(statusMacroId);
        return timeFormatter.format(lastStatusMacroChange.getModificationDate(), format);
    }

    /**
     * The method checks if the status macro, which has the specified status macro ID is present on the page and return
     * true or false.
     *
     * @param statusMacroId The status macro ID.
     * @return True or false.
     */
    @Override
    public boolean isStatusPresentOnPageFromStatusMacroEntity(int statusMacroId) {
        // Looks the macro up by its own ID or through the ID mapping, so an ID from an older copy
        // of the macro can still resolve.
        final Optional<StatusMacroDto> statusMacroOptional
                = statusMacroManager.getStatusMacroByIdOrByMapping(statusMacroId);

        if (!statusMacroOptional.isPresent()) {
            return false;
        }

        // Absent a page ID or a loadable page, the answer is false rather than an error.
        final StatusMacroDto statusMacro = statusMacroOptional.get();
        return isStatusMacroOnPage(statusMacro);
    }

    /**
     * The method checks if the status macro, which has the specified status macro ID is present on the current page and returns
     * true or false.
     *
     * @param ceo           {@link ContentEntityObject} The current {@link ContentEntityObject} (page).
     * @param statusMacroId The status macro ID from macro properties.
     * @return True or false.
     */
    @Override
    public boolean isStatusPresentOnCurrentPage(ContentEntityObject ceo, int statusMacroId) {
        return storageService.isStatusMacroPresentInContentStorage(ceo, statusMacroId);
    }

    /**
     * The method returns the last current exist status macro ID.
     *
     * @param statusMacroId The status macro ID to check.
     * @return An optional status macro ID.
     */
    @Override
    public Optional<Integer> getNewStatusMacroId(int statusMacroId) {
        // Follows the ID mapping to its end before the lookup, so a macro that was re-created
        // under new IDs is still found.
        int currentMacroId = getLastIdFromChain(statusMacroId);

        final Optional<StatusMacroDto> statusMacroOptional
                = statusMacroManager.getStatusMacroByIdOrByMapping(currentMacroId);

        if (!statusMacroOptional.isPresent()) {
            return Optional.empty();
        }

        boolean statusMacroOnPage = isStatusMacroOnPage(statusMacroOptional.get());

        // An ID is returned only if the resolved macro is still in the storage of its page; a
        // macro that exists but was removed from the page yields empty.
        return statusMacroOnPage ? statusMacroOptional.map(StatusMacroDto::getId) : Optional.empty();
    }

    /**
     * The method gets the last status macro id from the mapping chain or the same id.
     *
     * @param statusMacroId The status macro id from macro body.
     * @return The last status macro id from the mapping chain.
     */
    private int getLastIdFromChain(int statusMacroId) {
        // Walks old-to-new ID mappings until an ID has no successor. With mappings 5 to 8 and 8 to
        // 11, an input of 5 returns 11; an unmapped ID returns itself.
        boolean flag = true;
        int currentMacroId = statusMacroId;
        final List<Integer> idsList = new ArrayList<>();

        while (flag) {
            final Optional<Integer> newIdOptional = statusMacroIdMapDao.getLastStatusMacroIdByOldId(currentMacroId);

            // Every ID already visited is kept, so a cycle such as 5 to 8 to 5 stops the loop
            // instead of spinning forever; the ID where the repeat is found is returned.
            if (newIdOptional.isPresent() && !idsList.contains(currentMacroId)) {
                idsList.add(currentMacroId);
                currentMacroId = newIdOptional.get();
            } else {
                flag = false;
            }
        }

        return currentMacroId;
    }

    /**
     * The method creates the timestamp from the current date and time.
     *
     * @param format The format in which the date and time will be returned.
     * @return The timestamp from the current date and time.
     */
    @Override
    public String createTimestampFromCurrentDate(String format) {
        return timeFormatter.format(new Date(), format);
    }

    /**
     * The method returns the page creation date in the specified format.
     * If there is no page object, return an empty string.
     *
     * @param contentEntityObject The page object.
     * @param format              The specified format.
     * @return Page creation date in the specified format.
     */
    @Override
    public String getCreationTimestamp(final ContentEntityObject contentEntityObject, final String format) {
        // A null page yields an empty string instead of a formatted date.
        if (Objects.isNull(contentEntityObject)) {
            return "";
        }

        return timeFormatter.format(contentEntityObject.getCreationDate(), format);
    }

    /**
     * The method checks if the specified status macro is available on the page.
     *
     * @param statusMacro The specified status macro.
     * @return True or false.
     */
    private boolean isStatusMacroOnPage(final StatusMacroDto statusMacro) {
        if (!statusMacro.getConfluencePageId().isPresent()) {
            return false;
        }

        final int statusMacroId = statusMacro.getId();
        final long confluencePageId = statusMacro.getConfluencePageId().get();

        // A page that can no longer be loaded counts as the macro being absent.
        return contentManager.getContent(confluencePageId)
                .map(content -> storageService.isStatusMacroPresentInContentStorage(content, statusMacroId))
                .orElse(Boolean.FALSE);
    }
}
