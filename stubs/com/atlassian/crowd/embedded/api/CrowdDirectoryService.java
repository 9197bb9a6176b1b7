// Stand-in for Crowd's CrowdDirectoryService: the user directories of the stand-in, in memory, in the order they were added.
package com.atlassian.crowd.embedded.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrowdDirectoryService {
    private final List<Directory> directories = new CopyOnWriteArrayList<>();

    public void addDirectory(Directory directory) {
        directories.add(directory);
    }

    public List<Directory> findAllDirectories() {
        return new ArrayList<>(directories);
    }
}
