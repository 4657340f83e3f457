/*
 * Builder-made bundle pairing one recorded macro change with its old status and set, and the new
 * ones when the change has them.
 */
package com.norvonex.confluence.handy.macros.macro.status.dto;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class StatusMacroChangeData {
    private StatusDto oldStatus;
    private StatusSetDto oldStatusSet;
    @Nullable private StatusDto newStatus;
    @Nullable private StatusSetDto newStatusSet;
    private StatusMacroChangeDto macroChange;
}
