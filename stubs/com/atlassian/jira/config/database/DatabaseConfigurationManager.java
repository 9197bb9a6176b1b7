// Stand-in for Jira's DatabaseConfigurationManager: the configuration of the stand-in's database.
package com.atlassian.jira.config.database;

import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;

public class DatabaseConfigurationManager {
    public DatabaseConfig getDatabaseConfiguration() {
        return new DatabaseConfig(DefaultOfBizConnectionFactory.getUrl());
    }
}
