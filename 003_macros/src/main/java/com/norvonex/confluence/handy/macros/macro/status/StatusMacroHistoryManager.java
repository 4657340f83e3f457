/*
 * Contract for a status macro's change history, keyed by the macro's int id: reading the latest
 * change, reading a list of recent changes, and recording a new change.
 */
package com.norvonex.confluence.handy.macros.macro.status;

import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroChangeDto;

import java.util.List;

import javax.annotation.Nullable;

public interface StatusMacroHistoryManager {

    StatusMacroChangeDto getLastStatusMacroChange(int statusMacroId);

    List<StatusMacroChangeDto> getLastFifteenStatusMacroChanges(int statusMacroId);

    /**
     * Only the macro id and status id are required; the draft status id, page id, public flag and
     * user are all nullable, so a change can be recorded with no page or acting user.
     */
    void createStatusMacroChange(int statusMacroId,
                                 int statusId,
                                 @Nullable Integer draftStatusId,
                                 @Nullable Long   pageId,
                                 @Nullable Boolean isPublic,
                                 @Nullable ConfluenceUser user);
}
