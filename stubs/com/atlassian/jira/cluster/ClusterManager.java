// Stand-in for Jira's ClusterManager: the stand-in is one node without a Data Center licence.
package com.atlassian.jira.cluster;

public class ClusterManager {
    public boolean isClusterLicensed() {
        return false;
    }
}
