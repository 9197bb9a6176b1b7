/*
 * Checks the i18n search endpoint, which answers with the matching key and translation pairs under
 * i18n and the time spent under time.
 */
package com.telberia.jira.plugins.extender.i18nTranslations;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class i18nTranslationsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void translationsAreFoundByKeyAndByText() throws Exception {
        JSONObject byKey = new JSONObject(TestHost.call("GET", "/i18n/search/byKey/en/admin.backup", null).body);
        // A part of the key, admin.backup, is enough to find extender.admin.backup.restore.
        assertEquals("[{\"translation\":\"Backup and restore\",\"key\":\"extender.admin.backup.restore\"}]", byKey.getJSONArray("i18n").toString());
        // time is seconds with exactly three decimals, e.g. 0.042s.
        assertEquals(true, byKey.getString("time").matches("\\d+\\.\\d{3}s"));
        // keys are matched with their case, texts without
        assertEquals(0, new JSONObject(TestHost.call("GET", "/i18n/search/byKey/en/ADMIN.BACKUP", null).body).getJSONArray("i18n").length());
        // %20 decodes to a space, so the query is BACKUP AND, in upper case, in the de locale; it
        // matches only the one key.
        JSONArray byText = new JSONObject(TestHost.call("GET", "/i18n/search/byTranslation/de/BACKUP%20AND", null).body).getJSONArray("i18n");
        assertEquals("extender.admin.backup.restore", byText.getJSONObject(0).getString("key"));
        assertEquals(1, byText.length());
    }
}
