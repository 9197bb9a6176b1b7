// Stand-in for Jira's DefaultOfBizConnectionFactory: JDBC connections to Jira's database, here H2.
// In memory unless the system property jira.db.url gives another JDBC URL; the stand-in's tables
// (jira-schema.sql) are made on the first connection.
package com.atlassian.jira.ofbiz;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

public class DefaultOfBizConnectionFactory {
    public static final String DEFAULT_URL = "jdbc:h2:mem:jira;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=KEY,VALUE,DAY";
    private static boolean schemaMade;

    public static String getUrl() {
        return System.getProperty("jira.db.url", DEFAULT_URL);
    }

    public Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(getUrl());
        synchronized (DefaultOfBizConnectionFactory.class) {
            if (!schemaMade) {
                try (Statement statement = connection.createStatement(); InputStream in = getClass().getResourceAsStream("/jira-schema.sql")) {
                    for (String sql : new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().split(";\\s*\n")) {
                        if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                            statement.execute(sql);
                        }
                    }
                } catch (IOException e) {
                    throw new SQLException(e);
                }
                schemaMade = true;
            }
        }
        return connection;
    }
}
