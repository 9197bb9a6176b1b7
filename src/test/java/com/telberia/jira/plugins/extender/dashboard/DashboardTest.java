/*
 * Exercises the dashboard REST endpoints through a test host that is started once for the whole
 * class. The tests create dashboards and read them back, add and edit gadgets, export a dashboard
 * and import it again as a multipart file, and reorder favourites. The host, the admin user, the
 * user bob and one saved filter are set up in start and shared by every test, so dashboards made
 * by one test remain for the others, and each test uses its own dashboard name. Most requests go
 * through TestHost.call, and the id helper pulls each new id out of the reply message; importFile
 * builds the multipart body by hand because that endpoint needs form data.
 */
package com.telberia.jira.plugins.extender.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.favourites.FavouritesManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.portal.DefaultPortalPageManager;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.QueryImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

public class DashboardTest {
    /**
     * Kept as a field so importFile can read the port of the running host.
     */
    private static JiraStandIn host;
    private static ApplicationUser admin;
    /**
     * Id of the admin's saved filter "Mine"; the export test puts it into a gadget preference so
     * that the import has to copy the filter.
     */
    private static long filterId;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start(true);
        admin = ComponentAccessor.getUserManager().getUserByName("admin");
        // bob owns the Ops dashboard created in the first test.
        ComponentAccessor.getUserManager().addUser(new ApplicationUser(20001L, "bob", "bob", "Bob", "bob@example.com", false), "bob");
        // The filter's query "project = P" is the text that the imported copy must keep.
        filterId = ComponentAccessor.getComponent(SearchRequestManager.class)
                .create(new SearchRequest(new QueryImpl(null, null, "project = P"), admin, "Mine", "my issues")).getId();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void dashboardIsCreatedAndReported() throws Exception {
        String create = "{\"name\":\"Ops\",\"owner\":\"bob\",\"layout\":\"AAA\",\"favourite\":true,"
                + "\"permissions\":[{\"type\":\"GROUP\",\"param1\":\"jira-administrators\",\"rights\":\"EDIT\"}]}";
        // The create reply carries no id field, so the id is parsed out of its message.
        long id = id(TestHost.call("POST", "/dashboard/create", create).body);
        // A second create with the same name and owner gets a message back instead of another
        // dashboard.
        assertEquals("{\"message\":\"dashboard 'Ops' for user 'bob' already exist\"}", TestHost.call("POST", "/dashboard/create", create).body);

        // The query flags ask for the permissions and the layout to be included in the reply.
        JSONObject ops = get("/dashboard/" + id + "?permissions=true&layout=true");
        assertEquals("bob", ops.getString("owner"));
        assertEquals(true, ops.getBoolean("favourite"));
        // Layout "AAA" is expected to report three columns.
        assertEquals(3, ops.getJSONObject("layout").getInt("numberOfColumns"));
        JSONObject share = ops.getJSONObject("permissions").getJSONArray("permissionsMap").getJSONObject(0);
        // The share comes back in lower case: GROUP becomes group and EDIT becomes edit.
        assertEquals("group jira-administrators edit", share.getString("type") + " " + share.getString("param1") + " " + share.getString("rights"));
        assertEquals("AAA", get("/dashboard/" + id + "/layout").getString("layoutOption"));
        // Ops is bob's only dashboard, so the total is 1.
        assertEquals(1, get("/dashboard/user/bob").getInt("total"));
        assertEquals("Ops", get("/dashboard/inactiveUsers").getJSONArray("dashboards").getJSONObject(0).getString("name"));
        // Unknown users and unknown dashboard ids are answered with a JSON message body.
        assertEquals("{\"message\":\"user 'nobody' not found\"}", TestHost.call("GET", "/dashboard/user/nobody", null).body);
        assertEquals("{\"message\":\"dashboard with '999' id does not exist\"}", TestHost.call("GET", "/dashboard/999/gadgets", null).body);
    }

    @Test
    public void gadgetsAreAddedAndEdited() throws Exception {
        long id = id(TestHost.call("POST", "/dashboard/create", "{\"name\":\"Gadgets\",\"owner\":\"admin\"}").body);
        // This gadget is named by plugin and module key instead of a URL.
        TestHost.call("POST", "/dashboard/" + id + "/addGadget",
                "{\"completeModuleKey\":{\"pluginKey\":\"p\",\"moduleKey\":\"m\"},\"row\":0,\"column\":1,\"color\":\"color2\"}");
        // The second gadget is added by URL with two preferences, and its id is taken from the
        // "gadget 'n' was added" reply.
        long gadget = id(TestHost.call("POST", "/dashboard/" + id + "/addGadget",
                "{\"gadgetUrl\":\"rest/gadgets/filter.xml\",\"row\":0,\"column\":0,\"color\":\"color3\",\"userPreferences\":{\"num\":\"5\",\"sort\":\"key\"}}").body);
        // This request has no row, and a status of 500 is expected.
        assertEquals(500, TestHost.call("POST", "/dashboard/" + id + "/addGadget", "{\"gadgetUrl\":\"x\",\"column\":0,\"color\":\"color1\"}").status);
        // The edit sends only row, colour and one preference.
        TestHost.call("POST", "/dashboard/editGadget/" + gadget, "{\"row\":2,\"color\":\"color8\",\"userPreferences\":{\"num\":\"20\"}}");

        String gadgets = TestHost.call("GET", "/dashboard/" + id + "/gadgets", null).body;
        JSONObject first = new org.json.JSONArray(gadgets).getJSONObject(0);
        assertEquals("rest/gadgets/filter.xml 2 color8", first.getString("gadgetUrl") + " " + first.getInt("row") + " " + first.getString("color"));
        JSONObject preferences = first.getJSONObject("userPreferences");
        // "sort" keeps "key" after the edit, so only the preference keys that were sent are
        // replaced.
        assertEquals("20 key", preferences.getString("num") + " " + preferences.getString("sort"));
        // completeKey joins pluginKey and moduleKey with a colon: "p" and "m" give "p:m".
        assertEquals("p:m", new org.json.JSONArray(gadgets).getJSONObject(1).getJSONObject("completeModuleKey").getString("completeKey"));
        assertEquals("{\"message\":\"gadget with '999' id does not exist\"}", TestHost.call("POST", "/dashboard/editGadget/999", "{}").body);
    }

    @Test
    public void exportedDashboardIsImportedWithItsFilters() throws Exception {
        long id = id(TestHost.call("POST", "/dashboard/create", "{\"name\":\"Export\",\"owner\":\"admin\",\"layout\":\"AB\"}").body);
        // The preference uses the form "filter-<id>", pointing at the shared filter.
        TestHost.call("POST", "/dashboard/" + id + "/addGadget",
                "{\"gadgetUrl\":\"rest/gadgets/filter.xml\",\"row\":0,\"column\":1,\"color\":\"color4\",\"userPreferences\":{\"filterId\":\"filter-" + filterId + "\"}}");
        // With file=true the export comes back as a string under "storage"; wrapping it under
        // "extender-dashboard" forms the .ejson content.
        String storage = get("/dashboard/" + id + "?file=true").getString("storage");
        String file = new JSONObject().put("extender-dashboard", storage).toString();

        // The name part after "@@" becomes the new name; without it the import clashes with the
        // existing Export dashboard, as the check further down shows.
        JSONObject imported = new JSONObject(importFile(file, "dashboardName@@Export copy"));
        assertEquals("ok Export copy", imported.getString("status") + " " + imported.getString("name"));
        JSONObject filter = imported.getJSONArray("filters").getJSONObject(0);
        // The filter id reported by the import names a new saved search, not the original.
        SearchRequest copy = ComponentAccessor.getComponent(SearchRequestManager.class).getSearchRequestById(filter.getLong("id"));
        assertEquals("project = P", copy.getQuery().getQueryString());
        // The copy keeps the query, and its name is "Mine - " followed by a suffix.
        assertEquals(true, copy.getName().startsWith("Mine - "));
        JSONObject dashboard = get("/dashboard/" + imported.getLong("id") + "?layout=true&gadgets=true");
        assertEquals("AB", dashboard.getJSONObject("layout").getString("layoutOption"));
        JSONObject gadget = dashboard.getJSONArray("gadgets").getJSONObject(0);
        // The gadget preference is rewritten to point at the copied filter, while the colour is
        // kept.
        assertEquals("filter-" + copy.getId() + " color4", gadget.getJSONObject("userPreferences").getString("filterId") + " " + gadget.getString("color"));

        assertEquals("Dashboard 'Export' for user 'Administrator (admin)' already exist. Please enter a different dashboard name below.",
                new JSONObject(importFile(file, null)).getString("message"));
        // JSON without the "extender-dashboard" key is refused with a message.
        assertEquals("Please attach correct dashboard *.ejson file.", new JSONObject(importFile("{\"other\":1}", null)).getString("message"));
    }

    @Test
    public void favouriteDashboardIsMoved() throws Exception {
        DefaultPortalPageManager pages = ComponentAccessor.getComponent(DefaultPortalPageManager.class);
        FavouritesManager favourites = ComponentAccessor.getComponent(FavouritesManager.class);
        long[] ids = new long[3];
        // Favourites are added in the order Fav0, Fav1, Fav2, so the favourite list starts as
        // ids[0], ids[1], ids[2].
        for (int i = 0; i < 3; i++) {
            PortalPage page = pages.create(new PortalPage.Builder().name("Fav" + i).owner(admin).build());
            favourites.addFavourite(admin, page);
            ids[i] = page.getId();
        }
        // Moving the entry at position 2 to position 0 shifts the other two back: [ids2, ids0,
        // ids1].
        assertEquals(200, TestHost.call("POST", "/dashboard/move", "{\"id\":" + ids[2] + ",\"from\":2,\"to\":0}").status);
        assertEquals("[" + ids[2] + ", " + ids[0] + ", " + ids[1] + "]", favourites.getFavouriteIds(admin, PortalPage.ENTITY_TYPE).toString());
    }

    private static JSONObject get(String path) throws Exception {
        // No status check is made here, so error replies are parsed too.
        return new JSONObject(TestHost.call("GET", path, null).body);
    }

    /** The id at the end of a "... '(ID: n) was created'" or "gadget 'n' was added" message. */
    private static long id(String reply) {
        String message = new JSONObject(reply).getString("message");
        assertNotNull(message);
        // Worked example: "... (ID: 42) was created" becomes " 42 " after the digit replacement,
        // which is trimmed to "42"; the greedy ".* " then drops everything up to the last space,
        // so only the last run of digits is kept. A message without digits makes parseLong fail.
        return Long.parseLong(message.replaceAll("\\D+", " ").trim().replaceAll(".* ", ""));
    }

    /** Posts the file (and a part without a file name, if given) as multipart form data. */
    private static String importFile(String file, String namePart) throws Exception {
        // The boundary must not occur inside any part of the body.
        String boundary = "b0undary";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort()
                + "/jira/rest/extender/1.0/dashboard/import/file").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Sends basic authentication for admin with password admin.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder body = new StringBuilder();
        if (namePart != null) {
            // This part has no filename; both parts use the form name "file", and only the
            // filename tells them apart.
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"\r\n\r\n").append(namePart).append("\r\n");
        }
        // The closing delimiter is the boundary followed by "--".
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"d.ejson\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\n").append(file).append("\r\n--").append(boundary).append("--\r\n");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on error statuses, so the body of a 4xx or
        // 5xx reply is read from the error stream instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Bytes are collected one at a time until read returns -1, and are decoded as UTF-8 only
        // at the end, so multi-byte characters stay whole.
        for (int b; (b = in.read()) >= 0; ) {
            text.write(b);
        }
        return text.toString("UTF-8");
    }
}
