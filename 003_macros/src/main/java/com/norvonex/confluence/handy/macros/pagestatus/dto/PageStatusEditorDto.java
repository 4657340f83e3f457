/*
 * An immutable holder, built through Lombok's builder, of what the page status editor needs: the
 * current status and its set, both nullable, and flags for content-property storage, edit
 * permission and licence.
 */
package com.norvonex.confluence.handy.macros.pagestatus.dto;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class PageStatusEditorDto {
    @Nullable
    private final StatusDto status;
    @Nullable
    private final StatusSetDto statusSet;
    /**
     * Lombok keeps the "is" prefix as given, so the getter is isContentPropertyStatus(), not
     * isIsContentPropertyStatus().
     */
    private final boolean isContentPropertyStatus;
    private final boolean canUserEditContent;
    private final boolean licensed;
}
