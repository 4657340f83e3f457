/*
 * Tracking consent and analytics dimensions API; in the default implementation,
 * updateRemindersLastSendDate also starts a new reminder counting period.
 */
package com.norvonex.confluence.handy.macros.tracking;

import com.norvonex.confluence.handy.macros.rest.analytics.entity.CommonDimensionsRestEntity;

import java.util.Optional;

public interface TrackingService {
    CommonDimensionsRestEntity getCommonDimensionsRestEntity();

    Optional<Boolean> getTrackingConsent();

    void allowTracking();

    void disableTracking();

    void updateRemindersLastSendDate(long currentTimeMillis);
}
