// Stand-in for Jira's ExportService: backs up Jira's database (H2) as a zip holding its SQL script.
package com.atlassian.jira.bc.dataimport;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.task.TaskProgressSink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ExportService {
    /** The one entry of a backup zip: the database as SQL, as H2 writes it. */
    static final String SCRIPT_ENTRY = "script.sql";

    public ServiceOutcome<Void> export(ApplicationUser user, String filename, TaskProgressSink taskProgressSink) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        File file = new File(filename).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection();
                PreparedStatement script = connection.prepareStatement("SCRIPT TO ? COMPRESSION ZIP")) {
            script.setString(1, file.getPath());
            script.execute();
            taskProgressSink.makeProgress(100);
        } catch (SQLException e) {
            errors.addErrorMessage("The backup failed: " + e.getMessage());
        }
        return new ServiceOutcome<>(null, errors);
    }
}
