// Stand-in for Jira's JiraHome: Jira's home directory (system property jira.home, else a new temporary directory) and its export and import folders.
package com.atlassian.jira.config.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class JiraHome {
    private final File home;

    public JiraHome() {
        String path = System.getProperty("jira.home");
        try {
            home = path != null ? new File(path) : Files.createTempDirectory("jira-home").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        home.mkdirs();
    }

    public File getHome() {
        return home;
    }

    public File getExportDirectory() {
        return new File(home, "export");
    }

    /** Where the data import looks for backup files. */
    public File getImportDirectory() {
        return new File(home, "import");
    }
}
