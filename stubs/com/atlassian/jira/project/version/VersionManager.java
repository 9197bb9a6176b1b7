// Stand-in for Jira's VersionManager: the versions of the projects, in memory.
package com.atlassian.jira.project.version;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VersionManager {
    private final List<Version> versions = new CopyOnWriteArrayList<>();

    /** Input for the start and tests: a version of a project. */
    public void addVersion(Version version) {
        versions.add(version);
    }

    /** The project's versions (an ArrayList), archived ones only when asked for. */
    public List<Version> getVersions(Long projectId, boolean includeArchived) {
        List<Version> found = new ArrayList<>();
        for (Version version : versions) {
            if (version.projectId.equals(projectId) && (includeArchived || !version.archived)) {
                found.add(version);
            }
        }
        return found;
    }
}
