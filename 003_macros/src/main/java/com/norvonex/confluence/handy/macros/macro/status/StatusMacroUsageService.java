package com.norvonex.confluence.handy.macros.macro.status;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetUsageDto;

/**
 * Both lookups are scoped by set id, so getStatusUsage needs the set as well as the status.
 */
public interface StatusMacroUsageService {

    /**
     * Returns the status set usage.
     * @param setId a Set Id.
     * @return StatusSetUsageDto that describes all statuses usage.
     */
    StatusSetUsageDto getStatusSetUsage(int setId);

    /**
     * Returns the status usage.
     * @param setId a Set Id.
     * @param statusId a Status Id.
     * @return StatusSetUsageDto that describes only one status usage.
     */
    StatusSetUsageDto getStatusUsage(int setId, int statusId);
}
