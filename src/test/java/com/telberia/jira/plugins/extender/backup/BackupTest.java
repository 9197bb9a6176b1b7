/*
 * Each test starts its own TestHost, and the After method stops it. The first test saves two
 * Extender settings, backs them up, deletes all settings, rebuilds a restore file from the backup
 * and uploads it as a form would. The second writes a Jira database row, makes an XML backup,
 * changes the row, restores the backup and polls until the restore ends, then checks the row is
 * back.
 */
package com.telberia.jira.plugins.extender.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

public class BackupTest {
    @After
    public void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void aBackupOfTheSettingsRestoresThemAfterTheyWereDeleted() throws Exception {
        // Keeps the returned host for its components and for the port the upload helper connects
        // to.
        JiraStandIn host = TestHost.start(false);
        ExtenderConfiguration configuration = host.getComponent(ExtenderConfiguration.class);
        configuration.setBulkMailConfiguration("true");
        configuration.setNumberConfiguration("screensFields", "25");
        TestHost.Reply backup = TestHost.call("GET", "/settings/backup/all", null);
        // Passes the reply's string form as the failure message.
        assertEquals(backup.toString(), 200, backup.status);

        assertEquals("{\"status\":\"done\"}", TestHost.call("DELETE", "/settings/delete/all", null).body);
        // After deleting, an unset setting reads as an empty string, not null.
        assertEquals("", configuration.getBulkMailConfiguration());
        assertEquals("{\"settings\":[]}", TestHost.call("GET", "/settings/backup/all", null).body);

        // the *.ejson file a user restores holds the backed up settings as one object
        JSONObject file = new JSONObject();
        // The backup lists settings as key and value objects, but the restore file takes one flat
        // object. Each pair becomes a property, so screensFields with value 25 becomes
        // "screensFields":"25".
        JSONArray settings = new JSONObject(backup.body).getJSONArray("settings");
        for (int i = 0; i < settings.length(); i++) {
            file.put(settings.getJSONObject(i).getString("key"), settings.getJSONObject(i).getString("value"));
        }
        // A good file gives status 200 with an empty JSON object, and both settings then read
        // back.
        assertEquals("200 {}", upload(host, file.toString()));
        assertEquals("true", configuration.getBulkMailConfiguration());
        assertEquals("25", configuration.getNumberConfiguration("screensFields"));

        // An object holding only jira.title is refused with status 500 and this message.
        assertEquals("500 {\"message\":\"Please attach correct Extender configuration backup *.ejson file.\"}",
                upload(host, "{\"jira.title\":\"Jira\"}"));
    }

    @Test
    public void anXmlBackupOfJiraRestoresItsDatabase() throws Exception {
        TestHost.start(true);
        sql("INSERT INTO jiraissue (\"id\", \"resolution\") VALUES (987654, 'Fixed')");
        TestHost.Reply backup = TestHost.call("POST", "/xmlbackup/backup", "{\"fileName\":\"nightly\"}");
        assertEquals(backup.toString(), "done", new JSONObject(backup.body).getString("status"));
        TestHost.Reply exports = TestHost.call("GET", "/xmlbackup/checkDirectory/export", null);
        assertEquals("nightly.zip", new JSONObject(exports.body).getJSONArray("files").getJSONObject(0).getString("name"));
        // The doubled quote is an SQL-escaped apostrophe; after this update the row differs from
        // the backup.
        sql("UPDATE jiraissue SET \"resolution\" = 'Won''t Fix' WHERE \"id\" = 987654");

        // Jira restores from its import directory: the administrator copies the backup there
        JiraHome home = ComponentAccessor.getComponent(JiraHome.class);
        // The import directory may not exist yet, and Files.copy with no options throws if the
        // target file already exists.
        home.getImportDirectory().mkdirs();
        Files.copy(new File(home.getExportDirectory(), "nightly.zip").toPath(), new File(home.getImportDirectory(), "nightly.zip").toPath());
        TestHost.Reply restore = TestHost.call("POST", "/xmlbackup/restore", "{\"fileName\":\"nightly.zip\"}");
        // The restore only starts here and answers in progress, so the row is checked after
        // polling.
        assertEquals(restore.toString(), "in progress", new JSONObject(restore.body).getString("status"));
        // Polls every 100 ms, at most 100 times (about ten seconds), until the status answers 200;
        // on timeout the loop just ends and the next assertion fails.
        for (int i = 0; i < 100 && TestHost.call("GET", "/xmlbackup/restore/status", null).status != 200; i++) {
            Thread.sleep(100);
        }
        assertEquals("{\"status\":\"nothing to do\"}", TestHost.call("GET", "/xmlbackup/restore/status", null).body);
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection(); Statement statement = connection.createStatement();
                ResultSet row = statement.executeQuery("SELECT \"resolution\" FROM jiraissue WHERE \"id\" = 987654")) {
            assertTrue(row.next());
            assertEquals("Fixed", row.getString(1));
        }
        // Removes the row so it does not outlive the test.
        sql("DELETE FROM jiraissue WHERE \"id\" = 987654");

        // A file missing from the import directory is refused with 500.
        assertEquals(500, TestHost.call("POST", "/xmlbackup/restore", "{\"fileName\":\"missing.zip\"}").status);
    }

    private static void sql(String sql) throws Exception {
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** Status and body of POST /settings/restore with the content as the uploaded file, as the restore form sends it. */
    private static String upload(JiraStandIn host, String content) throws Exception {
        // nanoTime makes the boundary unlikely to appear in the content.
        String boundary = "----extender" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort()
                + "/jira/rest/extender/1.0/settings/restore").openConnection();
        connection.setRequestMethod("POST");
        // Sends admin:admin as Basic credentials, the Base64 of its UTF-8 bytes.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // One part named file with filename settings.ejson. Multipart parsing needs the CRLF
            // line ends and the closing boundary with trailing dashes.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"settings.ejson\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // HttpURLConnection throws on getInputStream for statuses of 400 and above, so the error
        // stream is read instead.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        // Status and body in one string, such as 200 {}.
        return status + " " + body.toString("UTF-8");
    }
}
