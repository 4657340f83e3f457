/*
 * Operations the timestamp macro relies on: getting a status macro's last change time or a
 * fallback timestamp, checking where a status id is present, and looking up the id it was remapped
 * to.
 */
package com.norvonex.confluence.handy.macros.macro.statustimestamp;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Optional;

public interface StatusTimestampMacroService {
    String getLastStatusTimestamp(int statusMacroId, String format);
    boolean isStatusPresentOnPageFromStatusMacroEntity(int statusMacroId);
    boolean isStatusPresentOnCurrentPage(ContentEntityObject ceo, int statusMacroId);
    Optional<Integer> getNewStatusMacroId(int statusMacroId);

    String createTimestampFromCurrentDate(String format);
    String getCreationTimestamp(ContentEntityObject ceo, String format);
}
