// Stand-in for Jira's DatabaseConfig: which kind of database Jira's JDBC URL names.
package com.atlassian.jira.config.database;

public class DatabaseConfig {
    private final String url;

    public DatabaseConfig(String url) {
        this.url = url;
    }

    /**
     * Always "PUBLIC", unlike Jira, which gives the schema name from its database configuration.
     */
    public String getSchemaName() {
        return "PUBLIC";
    }

    public boolean isH2() {
        return url.startsWith("jdbc:h2:");
    }

    public boolean isPostgres() {
        return url.startsWith("jdbc:postgresql:");
    }

    public boolean isMySql() {
        return url.startsWith("jdbc:mysql:");
    }

    public boolean isOracle() {
        return url.startsWith("jdbc:oracle:");
    }

    public boolean isSqlServer() {
        return url.startsWith("jdbc:sqlserver:");
    }
}
