// Stand-in for Crowd's SynchronisationMode.
package com.atlassian.crowd.manager.directory;

public enum SynchronisationMode {
    FULL, INCREMENTAL
}
