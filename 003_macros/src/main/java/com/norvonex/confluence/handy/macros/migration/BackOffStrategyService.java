package com.norvonex.confluence.handy.macros.migration;

/**
 * Retry budget of one upload or mapping request: a few attempts, waiting twice as long after each
 * failure.
 */
public class BackOffStrategyService {
    private static final int MAX_ATTEMPTS = 3;
    private static final long FIRST_WAIT_MILLIS = 500L;

    private int failures = 0;
    private boolean retry = true;

    public boolean shouldRetry() {
        return retry && failures < MAX_ATTEMPTS;
    }

    public void errorOccurred() {
        failures++;
        if (shouldRetry()) {
            try {
                // The wait doubles after each failure: 500 ms after the first, 1000 ms after the
                // second. After the third no retry is left, so there is no wait.
                Thread.sleep(FIRST_WAIT_MILLIS << (failures - 1));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and retrying stops, so the caller can see the
                // interruption.
                Thread.currentThread().interrupt();
                doNotRetry();
            }
        }
    }

    public void doNotRetry() {
        retry = false;
    }
}
