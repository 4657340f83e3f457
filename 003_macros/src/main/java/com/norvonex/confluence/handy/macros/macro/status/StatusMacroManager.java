package com.norvonex.confluence.handy.macros.macro.status;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

public interface StatusMacroManager {

    /**
     * @param statusSetId a set where new status macro must be created.
     * @param statusId    a status id.
     * @param outline     is outline view or not. If true, outline view for status macro will be used.
     * @param confluencePageId a confluence page Id. null is allowed.
     * @param addDraft    flag indicates that the draft should be created.
     * @return a new status macro.
     */
    StatusMacroDto createStatusMacro(int statusSetId, long statusId, boolean outline, @Nullable Long confluencePageId,
            boolean editable, String key, boolean addDraft);

    /**
     * Unlike createStatusMacro, the page id here is a primitive and must be given; only the draft
     * id may be null.
     */
    StatusMacroDto createDraftStatusMacro(int statusMacroId, int statusId, long confluencePageId, boolean outline,
            @Nullable Long draftId, boolean editable, String key);

    /**
     * The first argument is the draft id, not the macro id; the page id may be null.
     */
    Optional<StatusMacroDto> updateStatusMacro(int draftId, int statusSetId, long statusId, boolean outline,
            boolean editable, String key, @Nullable Long confluencePageId);

    StatusMacroDto changeStatusId(int statusSetId, int statusId);

    StatusMacroDto getStatusMacro(int statusMacroId);

    Optional<StatusMacroDto> getStatusMacroByIdOrByMapping(int statusMacroId);

    /**
     * The page id is a primitive here, so callers holding a null page id cannot use this lookup.
     */
    Optional<StatusMacroDto> getStatusMacroByIdAndPageIdOrFindWithMapping(int statusMacroId, long pageId);

    Optional<StatusMacroDto> getStatusMacroByIdAndConfluencePageIdOrCreateDraftCopy(int statusMacroId,
                                                                                    @Nullable Long confluencePageId);

    Collection<StatusMacroDto> getStatusMacrosForPageWithLabel(long confluencePageId);

    Collection<StatusMacroDto> getStatusMacrosWhereConfluencePageIdIsNotNull(int statusId,
                                                                             int offset,
                                                                             int limit);

    /**
     * Bounds by id range instead of an offset; maxId comes before minId, so swapping them asks for
     * a different range.
     */
    Collection<StatusMacroDto> getStatusMacrosWhereConfluencePageIdIsNotNull(int statusId,
                                                                             int maxId,
                                                                             int minId,
                                                                             int limit);

    void unsetStatusMacroDraftId(int id);
}
