/*
 * Builds SQL text for Jira's configured database and runs it over a JDBC connection from
 * DefaultOfBizConnectionFactory. The constructor captures the schema name and the database-type
 * flags once, and the query builders use them to decide which identifiers get double quotes,
 * whether a schema prefix is written, and how string literals are escaped. Callers generate a
 * SELECT or UPDATE string and pass it to one of the three run methods, each of which opens its own
 * connection and closes the statement and the connection in a finally block. The two reading
 * methods swallow query failures and return whatever rows they collected.
 */
package com.telberia.jira.plugins.extender.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.database.DatabaseConfig;
import com.atlassian.jira.config.database.DatabaseConfigurationManager;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataBaseConnector {
    private static final Logger log = Logger.getLogger(DataBaseConnector.class);
    /**
     * A schema equal to this value, ignoring case, is treated like no schema, so no prefix is
     * written.
     */
    private static final String DEFAULT_SCHEMA_NAME = "PUBLIC";

    private final String dbSchemaName;

    private final boolean isPostgres;
    private final boolean isMssql;
    private final boolean isMySql;
    private final boolean isOracle;
    private final boolean isH2;

    /**
     * The database type and schema are read once here, so an existing instance does not see later
     * configuration changes.
     */
    public DataBaseConnector() {
        DatabaseConfigurationManager databaseConfigurationManager = ComponentAccessor.getComponent(DatabaseConfigurationManager.class);

        DatabaseConfig databaseConfig = databaseConfigurationManager.getDatabaseConfiguration();


        this.dbSchemaName = databaseConfig.getSchemaName();
        this.isPostgres = databaseConfig.isPostgres();
        this.isMssql = databaseConfig.isSqlServer();
        this.isMySql = databaseConfig.isMySql();
        this.isOracle = databaseConfig.isOracle();
        this.isH2 = databaseConfig.isH2();

    }


    /**
     * Executes a statement that returns no rows, such as the text from getUpdateQuery. A failure
     * is logged and rethrown after finally closes the statement and the connection; rethrowing the
     * caught Exception fits throws SQLException because SQLException is the only checked exception
     * the try body can throw.
     */
    public void runQuery(String queryToSet) throws SQLException {

        Connection con = null;
        Statement st = null;
        try {
            con = new DefaultOfBizConnectionFactory().getConnection();
            st = con.createStatement();
            st.executeUpdate(queryToSet);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception - " + e.getMessage());
            }
            e.printStackTrace();
            throw e;
        } finally {
            close(st, con);
        }
    }

    /**
     * Returns the distinct values of one column, fieldKeys being a single column label, in the
     * order first seen. Closing the statement in close also closes the ResultSet under JDBC rules.
     * When the query fails, an empty or partial list comes back instead of an exception.
     */
    public ArrayList<String> runQueryArrayList(String queryToSet, String fieldKeys) throws SQLException {

        ArrayList<String> resultsArrayList = new ArrayList<String>();
        Connection con = null;
        Statement st = null;
        try {
            con = new DefaultOfBizConnectionFactory().getConnection();
            st = con.createStatement();
            ResultSet rs = st.executeQuery(queryToSet);

            while (rs.next()) {
                String result = rs.getString(fieldKeys);
                // contains scans the whole list, so the cost of deduplication grows with the
                // square of the row count; a repeated value, null included, is kept once.
                if (!resultsArrayList.contains(result)) {
                    resultsArrayList.add(result);
                }
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + e.toString());
                log.debug("Exception: " + e.getMessage());
                log.debug("Exception: " + e.getStackTrace().toString());
            }
            // Failures of queries whose lower-cased text contains either prefix are reported only
            // through the debug lines below, as a table that does not exist; every other failure
            // also prints a stack trace. Neither case propagates.
            if (queryToSet.toLowerCase().contains("ao_60db71")) {
                if (log.isDebugEnabled()) {
                    log.debug("Jira Software or table in query '" + queryToSet + "' does not exist");
                }
            } else if (queryToSet.toLowerCase().contains("ao_54307e")) {
                if (log.isDebugEnabled()) {
                    log.debug("Jira Service Management or table in query '" + queryToSet + "' does not exist");
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Exception - " + e.getMessage());
                }
                e.printStackTrace();
            }
        } finally {
            close(st, con);
        }
        return resultsArrayList;
    }

    /**
     * Returns one map per row, keyed by each requested column name exactly as it appears in
     * fieldNames; for "ID,NAME" and two rows, this gives two maps, each holding ID and NAME.
     * Failures are handled as in runQueryArrayList.
     */
    public ArrayList<Map<String, String>> runQueryHashMap(String queryToSet, String fieldNames) throws SQLException {

        ArrayList<Map<String, String>> resultsArrayList = new ArrayList<Map<String, String>>();
        Connection con = null;
        Statement st = null;

        try {
            con = new DefaultOfBizConnectionFactory().getConnection();
            st = con.createStatement();
            ResultSet rs = st.executeQuery(queryToSet);

            while (rs.next()) {
                // The split does not trim, so "ID, NAME" would ask the result set for " NAME".
                String[] fieldNamesSplit = fieldNames.split(",");

                Map<String, String> resultData = new HashMap<String, String>();
                for (String fieldName : fieldNamesSplit) {
                    String result = rs.getString(fieldName);
                    resultData.put(fieldName, result);
                }
                resultsArrayList.add(resultData);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + e.toString());
                log.debug("Exception: " + e.getMessage());
                log.debug("Exception: " + e.getStackTrace().toString());
            }
            if (queryToSet.toLowerCase().contains("ao_60db71")) {
                if (log.isDebugEnabled()) {
                    log.debug("Jira Software or table in query '" + queryToSet + "' does not exist");
                }
            } else if (queryToSet.toLowerCase().contains("ao_54307e")) {
                if (log.isDebugEnabled()) {
                    log.debug("Jira Service Management or table in query '" + queryToSet + "' does not exist");
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Exception - " + e.getMessage());
                }
                e.printStackTrace();
            }
        } finally {
            close(st, con);
        }
        return resultsArrayList;
    }

    /**
     * Closes the statement, then the connection, the connection even when closing the statement
     * fails.
     */
    private void close(Statement st, Connection con) throws SQLException {
        try {
            if (st != null) {
                st.close();
                if (log.isDebugEnabled()) {
                    log.debug("close statement");
                }
            }
        } finally {
            if (con != null) {
                con.close();
                if (log.isDebugEnabled()) {
                    log.debug("close connection");
                }
            }
        }
    }

    public String generateGetQueryEquals(String whereFieldValue, String selectTableName, String fieldNames, String whereFieldName) {
        return generateGetQuery(whereFieldValue, selectTableName, fieldNames, whereFieldName, "=", "");
    }

    public String generateGetQueryLike(String whereFieldValue, String selectTableName, String fieldNames, String whereFieldName) {
        return generateGetQuery(whereFieldValue, selectTableName, fieldNames, whereFieldName, "like", "");
    }

    public String generateGetQueryIn(String whereFieldValue, String selectTableName, String fieldNames, String whereFieldName, String addedString) {
        return generateGetQuery(whereFieldValue, selectTableName, fieldNames, whereFieldName, "in", addedString);
    }

    public String generateGetQueryNotIn(String whereFieldValue, String selectTableName, String fieldNames, String whereFieldName, String addedString) {
        return generateGetQuery(whereFieldValue, selectTableName, fieldNames, whereFieldName, "not in", addedString);
    }

    /**
     * Assembles SELECT fields FROM [schema.]table [WHERE field op value] [addedString]. On
     * Postgres with schema s1, fields ID,ORDER, table AO_X and the condition ID = 5, it gives
     * SELECT "ID","ORDER" FROM "s1"."AO_X" WHERE "ID" = 5. When whereFieldName is null or empty,
     * whereFieldValue is ignored.
     */
    private String generateGetQuery(String whereFieldValue, String selectTableName, String fieldNames, String whereFieldName, String whereOperator, String addedString) {
        final String sign = "\"";

        StringBuilder query = new StringBuilder();
        String finalQuery = "";

        query.append("SELECT ");
        String[] fieldNamesSplit = fieldNames.split(",");

        // Postgres and H2 get every field name double-quoted, which makes each name match with its
        // exact case.
        if (this.isPostgres || this.isH2) {
            for (int i = 0; i <= fieldNamesSplit.length - 1; i++) {
                fieldNamesSplit[i] = sign + fieldNamesSplit[i] + sign;
            }
        }

        // Other databases only need the reserved words quoted
        if (!this.isPostgres && !this.isH2) {
            // Only an exact uppercase ORDER or KEY matches, so a lowercase order passes through
            // unquoted; on SQL Server, fields ID,ORDER become ID,"ORDER".
            if (Arrays.asList(fieldNamesSplit).contains("ORDER") || Arrays.asList(fieldNamesSplit).contains("KEY")) {
                for (int i = 0; i <= fieldNamesSplit.length - 1; i++) {
                    if (fieldNamesSplit[i].equals("ORDER")) {
                        fieldNamesSplit[i] = "\"ORDER\"";
                    } else if (fieldNamesSplit[i].equals("KEY")) {
                        fieldNamesSplit[i] = "\"KEY\"";
                    }
                }
            }
        }

        fieldNames = String.join(",", fieldNamesSplit);
        query.append(fieldNames);

        query.append(" FROM ");

        if (log.isDebugEnabled()) {
            log.debug("this.isMssql: " + this.isMssql);
            log.debug("this.isPostgres: " + this.isPostgres);
            log.debug("this.isOracle: " + this.isOracle);
            log.debug("this.isH2: " + this.isH2);
            log.debug("this.isMySql: " + this.isMySql);
            log.debug("this.dbSchemaName: " + (this.dbSchemaName == null ? "null" : this.dbSchemaName));
            log.debug("this.defaultSchemeName: " + (DEFAULT_SCHEMA_NAME == null ? "null" : DEFAULT_SCHEMA_NAME));
        }


        // The schema prefix is quoted only on Postgres and is written bare everywhere else.
        if ((this.dbSchemaName != null) && (!this.dbSchemaName.equalsIgnoreCase(DEFAULT_SCHEMA_NAME)) && !this.dbSchemaName.equals("")) {
            if (this.isPostgres) {
                query.append("\"");
            }
            query.append(this.dbSchemaName);
            if (this.isPostgres) {
                query.append("\"");
            }
            query.append(".");
        }

        // On Postgres, a table name is quoted only when it begins with ao in any case; all other
        // table names stay bare.
        if (this.isPostgres && selectTableName.toLowerCase().startsWith("ao")) {
            query.append(sign);
        }
        query.append(selectTableName);
        if (this.isPostgres && selectTableName.toLowerCase().startsWith("ao")) {
            query.append(sign);
        }

        if ((whereFieldName != null) && (!whereFieldName.equals(""))) {

            query.append(" WHERE ");

            // The WHERE column is quoted on Postgres and SQL Server, which is a different set from
            // the field-list quoting above, so H2 gets quoted fields but a bare WHERE column.
            if (this.isPostgres || this.isMssql) {
                query.append(sign);
            }
            query.append(whereFieldName);
            if (this.isPostgres || this.isMssql) {
                query.append(sign);
            }

            query.append(" " + whereOperator + " ");
            // For in and not in, the value goes in verbatim inside parentheses, so the caller must
            // supply the list already formatted: 'A','B' gives ( 'A','B' ).
            if (whereOperator.equalsIgnoreCase("in") || whereOperator.equalsIgnoreCase("not in")) {
                query.append("( " + whereFieldValue + " )");
            } else {
                // Other operators quote and escape the value unless it parses as a double, so 5
                // goes in bare and O'Neil becomes 'O''Neil'. A null value throws from
                // Double.parseDouble.
                if (!isNumeric(whereFieldValue)) {
                    query.append("'");
                    query.append(escapeLiteral(whereFieldValue));
                    query.append("'");
                } else {
                    query.append(whereFieldValue);
                }
            }
        }

        // addedString follows after one space, e.g. ORDER BY ID; without a WHERE clause, it comes
        // directly after the table name.
        if ((addedString != null) && (!addedString.equals(""))) {
            query.append(" " + addedString);
        }

        finalQuery = query.toString();

        if (log.isDebugEnabled()) {
            log.debug("Query - " + finalQuery);
        }

        return finalQuery;
    }

    /**
     * Builds UPDATE [schema.]table SET field = value [WHERE field op value]. Unlike
     * generateGetQuery, Postgres always quotes the table and the SET column. On Postgres with no
     * schema, table T, field F, value x and the condition ID = 3 give UPDATE "T" SET "F" = 'x'
     * WHERE "ID" = 3.
     */
    public String getUpdateQuery(String updateTableName, String updateFieldName, String updateValueToSet, String whereFieldName, String whereOperator, String whereFieldValue) {
        final String sign = "\"";

        StringBuilder query = new StringBuilder();
        String finalQuery = "";

        query.append("UPDATE ");
        if (this.dbSchemaName != null && !this.dbSchemaName.equalsIgnoreCase(DEFAULT_SCHEMA_NAME) && !this.dbSchemaName.equals("")) {
            if (this.isPostgres) {
                query.append(sign);
            }
            query.append(this.dbSchemaName);
            if (this.isPostgres) {
                query.append(sign);
            }
            query.append(".");
        }
        if (this.isPostgres) {
            query.append(sign);
        }
        query.append(updateTableName);
        if (this.isPostgres) {
            query.append(sign);
        }
        query.append(" SET ");
        if (this.isPostgres) {
            query.append(sign);
        }
        query.append(updateFieldName);
        if (this.isPostgres) {
            query.append(sign);
        }
        query.append(" = ");
        // updateValueToSet must not be null; an empty string writes SQL null rather than an empty
        // literal.
        if (!updateValueToSet.equals("")) {
            if (!isNumeric(updateValueToSet)) {
                query.append("'");
                query.append(escapeLiteral(updateValueToSet));
                query.append("'");
            } else {
                query.append(updateValueToSet);
            }
        } else {
            query.append("null");
        }

        if (log.isDebugEnabled()) {
            log.debug("this.isMssql: " + this.isMssql);
            log.debug("this.isPostgres: " + this.isPostgres);
            log.debug("this.isOracle: " + this.isOracle);
            log.debug("this.isH2: " + this.isH2);
            log.debug("this.isMySql: " + this.isMySql);
            log.debug("this.dbSchemaName: " + (this.dbSchemaName == null ? "null" : this.dbSchemaName));
            log.debug("this.defaultSchemeName: " + (DEFAULT_SCHEMA_NAME == null ? "null" : DEFAULT_SCHEMA_NAME));

        }


        if ((whereFieldName != null) && (!whereFieldName.equals(""))) {
            query.append(" WHERE ");

            if (this.isPostgres || this.isMssql) {
                query.append(sign);
            }
            query.append(whereFieldName);
            if (this.isPostgres || this.isMssql) {
                query.append(sign);
            }

            query.append(" " + whereOperator + " ");
            // Here only in gets parentheses, and without the inner spaces that generateGetQuery
            // adds; any other operator, not in included, treats the value as one literal.
            if (whereOperator.equalsIgnoreCase("in")) {
                query.append("(" + whereFieldValue + ")");
            } else {
                if (!isNumeric(whereFieldValue)) {
                    query.append("'");
                    query.append(escapeLiteral(whereFieldValue));
                    query.append("'");
                } else {
                    query.append(whereFieldValue);
                }
            }
        }

        finalQuery = query.toString();
        log.debug("Query - " + finalQuery);
        return finalQuery;
    }

    /**
     * Single quotes are doubled for every database; on MySQL, backslashes are doubled first, so
     * one backslash followed by one quote becomes two backslashes followed by two quotes.
     */
    private String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        String escaped = value;
        if (this.isMySql) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped.replace("'", "''");
    }

    /**
     * Anything Double.parseDouble accepts counts as numeric and is written unquoted, including
     * 1e3, NaN, Infinity, 5d and numbers with surrounding spaces.
     */
    private boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

}
