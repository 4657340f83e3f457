/*
 * Service contract for status macros that pairs each storage call with its cache. It covers
 * lookups by macro id and page id, status changes and updates that refresh the cache, creating
 * macros, label updates for a page, and syncing macros when content is created or published.
 * StatusMacro's render path calls the draft-copy lookup, and its editor placeholder calls the
 * mapping lookup. That caller renders an empty Optional from either lookup as an unknown status.
 */
package com.norvonex.confluence.handy.macros.macro.status;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;
import com.norvonex.confluence.handy.macros.rest.status.entity.option.StatusDropdownItemRestEntity;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public interface StatusMacroService {

    /**
     * StatusMacro passes a null pageId when the rendered entity is absent, is not the latest
     * version, or has id 0.
     */
    Optional<StatusMacroDto> getCachedStatusMacroOrCreateDraftCopyAndCache(int statusMacroId,
                                                                           @Nullable Long pageId);

    /**
     * Used for editor placeholders; here StatusMacro passes a page id of 0 through unchanged,
     * unlike the render path, which turns 0 into null.
     */
    Optional<StatusMacroDto> getCachedStatusMacroOrFindWithMapping(int statusMacroId, @Nullable Long pageId);

    /**
     * The macro id arrives as a long while the ids it sets are int, and user is nullable. The
     * result is an Optional int rather than the changed macro.
     */
    Optional<Integer> changeStatusIdForStatusMacroAndRefreshCache(int statusSectionId,
                                                                  int statusId,
                                                                  long statusMacroId,
                                                                  @Nullable ConfluenceUser user);

    Optional<Integer> updateStatusMacroAndRefreshCache(int statusSectionId,
                                                       int statusId,
                                                       long statusMacroId,
                                                       boolean outline,
                                                       boolean editable,
                                                       String key,
                                                       @Nullable Long pageId);

    /**
     * createDraft decides whether a draft is made along with the new macro; pageId is nullable, so
     * a macro can be created before it belongs to a page.
     */
    StatusMacroDto createStatusMacroAndCache(int statusSetId,
                                     long statusId,
                                     boolean outline,
                                     @Nullable Long pageId,
                                     boolean editable,
                                     String key,
                                     boolean createDraft);

    Map<String,Map<StatusMacroDto,List<Integer>>> updateLabelAndRefreshCache(long pageId, String label);

    /**
     * Two content hooks: one for newly created content, and one for updated content, which also
     * takes the user publishing the change.
     */
    void createStatusMacrosForCreatedContent(ContentEntityObject ceo);

    void publishStatusMacrosForUpdatedContent(ContentEntityObject ceo, ConfluenceUser confluenceUser);

    /**
     * Updates the macro parameters in the storage markup of the given content.
     *
     * @param contentId     an id of the content.
     * @param content       the content to update, null is allowed.
     * @param statusMacroId a status macro id.
     * @param statusId      a status id.
     * @param key           a key.
     */
    public int updateMacroParamsInContentStorageMarkup(long contentId,
                                                       @Nullable Content content,
                                                       int statusMacroId,
                                                       int statusId,
                                                       String key);

    /**
     * The caller supplies whether the macro has a page id as a flag, alongside the set, status and
     * key used to build the dropdown.
     */
    List<StatusDropdownItemRestEntity> getStatusDropdownItemRestEntities(StatusMacroDto statusMacro,
                                                                         int statusSetId,
                                                                         int statusId,
                                                                         String key,
                                                                         boolean confluencePageIdIsSet);
}
