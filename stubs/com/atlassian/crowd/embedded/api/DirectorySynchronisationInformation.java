// Stand-in for Crowd's DirectorySynchronisationInformation: the last finished synchronisation of a directory.
package com.atlassian.crowd.embedded.api;

public class DirectorySynchronisationInformation {
    private final DirectorySynchronisationRoundInformation lastRound;

    public DirectorySynchronisationInformation(DirectorySynchronisationRoundInformation lastRound) {
        this.lastRound = lastRound;
    }

    public DirectorySynchronisationRoundInformation getLastRound() {
        return lastRound;
    }
}
