/*
 * Builds the REST view of a status macro's history for a given user, turning one StatusMacroDto
 * into a list of StatusHistoryChangeRestEntity items.
 */
package com.norvonex.confluence.handy.macros.macro.status;

import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;
import com.norvonex.confluence.handy.macros.rest.status.entity.history.StatusHistoryChangeRestEntity;

import java.util.List;

public interface StatusMacroHistoryService {

    List<StatusHistoryChangeRestEntity> getStatusHistoryChangeRestEntities(ConfluenceUser user,
                                                                           StatusMacroDto statusMacro);
}
