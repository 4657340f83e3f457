/*
 * An immutable holder, built through Lombok's builder, for a page's status, an optional display
 * width and the licence flag.
 */
package com.norvonex.confluence.handy.macros.pagestatus.dto;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class PageStatusDto {
    @Nullable
    private final StatusDto status;
    @Nullable
    private final Integer width;
    private final boolean licensed;
}
