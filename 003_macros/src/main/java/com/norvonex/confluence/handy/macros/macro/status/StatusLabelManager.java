/*
 * Contract for keeping page labels in step with a status macro: one call removes the label tied to
 * its previous status, the other adds one for its new status.
 */
package com.norvonex.confluence.handy.macros.macro.status;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;

/**
 * Manages interaction between status macro and label.
 */
public interface StatusLabelManager {

    void removeLabel(final StatusMacroDto macro,
                     final StatusDto previousStatus);

    void addLabel(final StatusMacroDto macro,
                  final StatusDto newStatus);
}
