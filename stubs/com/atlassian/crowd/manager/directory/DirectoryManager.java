// Stand-in for Crowd's DirectoryManager: synchronises the directories of CrowdDirectoryService and records each finished round (start time, duration) per directory.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.jira.component.ComponentAccessor;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DirectoryManager {
    private final Map<Long, DirectorySynchronisationRoundInformation> lastRounds = new ConcurrentHashMap<>();
    private final Set<Long> synchronising = ConcurrentHashMap.newKeySet();

    public Directory findDirectoryById(Long directoryId) throws DirectoryNotFoundException {
        for (Directory directory : ComponentAccessor.getComponent(CrowdDirectoryService.class).findAllDirectories()) {
            if (directory.getId().equals(directoryId)) {
                return directory;
            }
        }
        throw new DirectoryNotFoundException("Directory " + directoryId + " not found");
    }

    /** Null while the directory has never been synchronised. */
    public DirectorySynchronisationInformation getDirectorySynchronisationInformation(Long directoryId) {
        DirectorySynchronisationRoundInformation lastRound = lastRounds.get(directoryId);
        return lastRound == null ? null : new DirectorySynchronisationInformation(lastRound);
    }

    public boolean isSynchronisable(Long directoryId) throws DirectoryNotFoundException {
        return findDirectoryById(directoryId).isSynchronisable();
    }

    public boolean isSynchronising(Long directoryId) {
        return synchronising.contains(directoryId);
    }

    public void synchroniseCache(Long directoryId, SynchronisationMode mode) throws DirectoryNotFoundException {
        synchroniseCache(directoryId, mode, false);
    }

    /** In the background the round runs on its own thread; the stand-in's directories are in memory, so it only records the round. */
    public void synchroniseCache(Long directoryId, SynchronisationMode mode, boolean runInBackground) throws DirectoryNotFoundException {
        findDirectoryById(directoryId);
        if (!synchronising.add(directoryId)) {
            return;
        }
        Runnable round = () -> {
            long start = System.currentTimeMillis();
            // In Crowd a round copies the remote directory, so its duration reflects that work;
            // here the two clock readings are taken back to back, so the duration is usually 0.
            lastRounds.put(directoryId, new DirectorySynchronisationRoundInformation(start, System.currentTimeMillis() - start,
                    "synchronisation." + mode.name().toLowerCase(Locale.ROOT) + ".completed"));
            synchronising.remove(directoryId);
        };
        if (runInBackground) {
            Thread thread = new Thread(round, "directory-synchronisation-" + directoryId);
            thread.setDaemon(true);
            thread.start();
        } else {
            round.run();
        }
    }
}
