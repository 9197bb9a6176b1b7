// Stand-in for Crowd's DirectorySynchronisationRoundInformation: start, duration and outcome of one synchronisation.
package com.atlassian.crowd.embedded.api;

/**
 * Returns the start time, duration and status key exactly as the constructor received them.
 */
public class DirectorySynchronisationRoundInformation {
    private final long startTime;
    private final long durationMs;
    private final String statusKey;

    public DirectorySynchronisationRoundInformation(long startTime, long durationMs, String statusKey) {
        this.startTime = startTime;
        this.durationMs = durationMs;
        this.statusKey = statusKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getStatusKey() {
        return statusKey;
    }
}
