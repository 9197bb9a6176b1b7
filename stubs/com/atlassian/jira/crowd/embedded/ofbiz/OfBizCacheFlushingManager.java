// Stand-in for Jira's OfBizCacheFlushingManager: the stand-in's users, groups and memberships are read from their in-memory managers each time, so there is no cache in front of them to flush.
package com.atlassian.jira.crowd.embedded.ofbiz;

public class OfBizCacheFlushingManager {
    public void flushCaches() {
    }
}
