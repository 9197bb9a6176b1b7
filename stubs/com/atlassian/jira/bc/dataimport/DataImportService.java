// Stand-in for Jira's DataImportService: restores Jira's database (H2) from a backup zip that ExportService wrote.
package com.atlassian.jira.bc.dataimport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataImportService {
    /** The file holds a backup when it is a zip whose first entry is the database script that ExportService writes. */
    public ImportValidationResult validateImport(ApplicationUser user, DataImportParams params) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        File file = backupFile(params);
        if (params.getFilename() == null || params.getFilename().trim().isEmpty()) {
            errors.addError("filename", "Give the name of a backup file.");
        } else if (!file.isFile()) {
            errors.addError("filename", "The backup file " + file.getAbsolutePath() + " does not exist.");
        } else if (!isBackup(file)) {
            errors.addError("filename", "The file " + file.getAbsolutePath() + " is not a backup of this Jira.");
        }
        return new ImportValidationResult(errors, params);
    }

    /** Replaces the whole database with the backup's content; the errors are empty when that worked. */
    public ErrorCollection doImport(ImportValidationResult result) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection();
                Statement drop = connection.createStatement();
                PreparedStatement run = connection.prepareStatement("RUNSCRIPT FROM ? COMPRESSION ZIP")) {
            // The database is emptied before the script runs, so if RUNSCRIPT then fails, the
            // catch reports an error over an empty database; Jira's import reads an XML backup
            // through OfBiz, not an H2 script.
            drop.execute("DROP ALL OBJECTS");
            run.setString(1, backupFile(result.getParams()).getAbsolutePath());
            run.execute();
        } catch (SQLException e) {
            errors.addErrorMessage("The import failed: " + e.getMessage());
        }
        return errors;
    }

    private static File backupFile(DataImportParams params) {
        String filename = params.getFilename() == null ? "" : params.getFilename().trim();
        return params.isUseDefaultPaths()
                ? new File(ComponentAccessor.getComponent(JiraHome.class).getImportDirectory(), new File(filename).getName())
                : new File(filename);
    }

    private static boolean isBackup(File file) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry = zip.getNextEntry();
            return entry != null && entry.getName().equals(ExportService.SCRIPT_ENTRY);
        } catch (IOException e) {
            return false;
        }
    }

    public static class ImportValidationResult {
        private final ErrorCollection errorCollection;
        private final DataImportParams params;

        public ImportValidationResult(ErrorCollection errorCollection, DataImportParams params) {
            this.errorCollection = errorCollection;
            this.params = params;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public DataImportParams getParams() {
            return params;
        }
    }
}
