/*
 * Mutable holder for a restricted-page count and a map from page id to the page.
 */
package com.norvonex.confluence.handy.macros.macro.status.dto;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class StatusSetUsageDto {
    private int restrictedPagesCount;
    private Map<Long, AbstractPage> pageById;
}
