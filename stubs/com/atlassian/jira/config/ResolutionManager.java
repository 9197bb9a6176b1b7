// Stand-in for Jira's ResolutionManager: the resolutions, in memory, in the order they were put in.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.resolution.Resolution;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResolutionManager {
    private final List<Resolution> resolutions = new CopyOnWriteArrayList<>();

    public void addResolution(Resolution resolution) {
        resolutions.add(resolution);
    }

    public Resolution getResolution(String id) {
        return resolutions.stream().filter(resolution -> resolution.getId().equals(id)).findFirst().orElse(null);
    }

    /** The resolution with this name, in any letter case. */
    public Resolution getResolutionByName(String name) {
        return resolutions.stream().filter(resolution -> resolution.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<Resolution> getResolutions() {
        return new ArrayList<>(resolutions);
    }
}
