/*
 * Runs a small local HTTP server that imitates Confluence's REST API under /wiki/rest/api/. The
 * test points the confluence.url property at this server and calls the plugin's /confluence
 * endpoints through TestHost.call. The fake server keeps its pages in a static map that the tests
 * read directly, to see what the connector sent. The property must be set before the application
 * link id is fetched, and it is restored after each test because one test clears it.
 */
package com.telberia.jira.plugins.extender.confluence;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class ConfluenceConnectorTest {
    /**
     * Bound to port 0 so the system picks a free port; the actual port is read back with
     * getAddress().
     */
    private static HttpServer confluence;
    /**
     * Shared by every test in the class and keyed by page id; LinkedHashMap keeps insertion order,
     * so search results come back in creation order.
     */
    private static final Map<String, JSONObject> pages = new LinkedHashMap<>();
    /**
     * The id of the first application link the plugin lists, passed as applicationId in every
     * call.
     */
    private static String link;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        confluence = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        confluence.createContext("/wiki/rest/api/", ConfluenceConnectorTest::answer);
        confluence.start();
        // Must come before the links call below: withoutConfluenceLinkNothingIsSent shows that the
        // link list is empty when this property is missing.
        System.setProperty("confluence.url", "http://127.0.0.1:" + confluence.getAddress().getPort() + "/wiki");
        link = new JSONObject(TestHost.call("GET", "/confluence/links", null).body).getJSONArray("links").getJSONObject(0).getString("id");
        // Seeds page 1 (Home, in space DOC, version 1), which serves as the search target and as
        // the parent of created pages.
        pages.put("1", new JSONObject().put("id", "1").put("title", "Home").put("space", "DOC").put("version", 1));
    }

    @After
    public void keepLink() {
        // Restores the property that withoutConfluenceLinkNothingIsSent clears; without this,
        // tests that run after it would find no link.
        System.setProperty("confluence.url", "http://127.0.0.1:" + confluence.getAddress().getPort() + "/wiki");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Cleared so the property does not leak into other test classes running in the same JVM.
        System.clearProperty("confluence.url");
        confluence.stop(0);
        TestHost.stop();
    }

    @Test
    public void spacesAndPagesAreBrowsed() throws Exception {
        // The fake server returns both DOC and OPS no matter what the query is, so the single
        // result expected here shows that the connector filters spaces by the query "doc" itself.
        JSONObject spaces = new JSONObject(TestHost.call("GET", "/confluence/spaces?query=doc&applicationId=" + link, null).body);
        JSONObject space = spaces.getJSONArray("results").getJSONObject(0);
        assertEquals("done 1 DOC Documentation /doc.png", spaces.getString("status") + " " + spaces.getJSONArray("results").length() + " "
                + space.getString("key") + " " + space.getString("name") + " " + space.getString("icon"));
        JSONObject found = new JSONObject(TestHost.call("GET", "/confluence/pages?query=Ho&spaceKey=DOC&applicationId=" + link, null).body);
        assertEquals("Home", found.getJSONArray("results").getJSONObject(0).getString("title"));
        // An applicationId that matches no link yields an empty result list instead of an error.
        assertEquals("{\"results\":[]}", TestHost.call("GET", "/confluence/spaces?query=doc&applicationId=other", null).body);
    }

    @Test
    public void pagesArePublishedAndLabelled() throws Exception {
        JSONObject created = new JSONObject(TestHost.call("POST", "/confluence/createNewPage",
                "{\"content\":\"<p>v1</p>\",\"applicationId\":\"" + link + "\",\"spaceKey\":\"DOC\",\"parentPageId\":\"1\",\"pageTitle\":\"Project SD\"}").body);
        assertEquals("done Project SD", created.getString("message") + " " + created.getString("pageName"));
        // pageLink ends in pageId=<id>; the greedy .*= strips everything up to the last '=' and
        // leaves the id, for example "101".
        JSONObject page = pages.get(created.getString("pageLink").replaceAll(".*=", ""));
        // The label comes from the separate /label call the connector makes after creating the
        // page, and parent is the id of the first ancestor sent.
        assertEquals("DOC [\"extender_project_documentation\"] 1", page.getString("space") + " " + page.getJSONArray("labels") + " " + page.getString("parent"));

        JSONObject updated = new JSONObject(TestHost.call("POST", "/confluence/updatePage",
                "{\"content\":\"<p>v2</p>\",\"applicationId\":\"" + link + "\",\"pageId\":\"" + page.getString("id") + "\",\"pageTitle\":\"Project SD\"}").body);
        assertEquals("done", updated.getString("status"));
        // The fake server rejects any update that does not carry the stored version plus one, so
        // version 2 shows that the connector fetched the current version before updating.
        assertEquals("2 <p>v2</p>", page.getInt("version") + " " + page.getString("body"));
        // Page 999 is not in the map, so the fake server answers 404, and the connector reports
        // status error.
        JSONObject missing = new JSONObject(TestHost.call("POST", "/confluence/updatePage",
                "{\"content\":\"x\",\"applicationId\":\"" + link + "\",\"pageId\":\"999\",\"pageTitle\":\"Gone\"}").body);
        assertEquals("error", missing.getString("status"));

        // This title was already created earlier in the same test, so the fake server's 400
        // message is passed through to the caller.
        JSONObject clash = new JSONObject(TestHost.call("POST", "/confluence/createNewPage",
                "{\"content\":\"x\",\"applicationId\":\"" + link + "\",\"spaceKey\":\"DOC\",\"parentPageId\":\"1\",\"pageTitle\":\"Project SD\"}").body);
        assertEquals("error A page with this title already exists", clash.getString("status") + " " + clash.getString("message"));
    }

    @Test
    public void withoutConfluenceLinkNothingIsSent() throws Exception {
        System.clearProperty("confluence.url");
        assertEquals("{\"links\":[]}", TestHost.call("GET", "/confluence/links", null).body);
        assertEquals("{\"message\":\"Application link '" + link + "' not exist\"}", TestHost.call("POST", "/confluence/updatePage",
                "{\"content\":\"x\",\"applicationId\":\"" + link + "\",\"pageId\":\"1\",\"pageTitle\":\"Home\"}").body);
    }

    /** Answers the calls of the connector as Confluence's REST API does, over the pages it keeps. */
    private static void answer(HttpExchange exchange) throws IOException {
        // Path relative to the API root, for example "space", "content/search" or
        // "content/101/label".
        String path = exchange.getRequestURI().getPath().substring("/wiki/rest/api/".length());
        // getRawQuery is null when there is no query, and String.valueOf turns that into "null".
        // Decoding lets the CQL quotes and spaces be matched literally below.
        String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), "UTF-8");
        String method = exchange.getRequestMethod();
        JSONObject body = method.equals("GET") ? null : new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        // Takes the segment after content/ as a page id. Paths that do not match are left whole,
        // for example "space", or reduce to a non-id such as "search"; either way the lookup gives
        // null.
        JSONObject page = pages.get(path.replaceAll("^content/([^/]+).*", "$1"));
        int status = 200;
        JSONObject reply = new JSONObject();
        if (path.equals("space")) {
            JSONArray results = new JSONArray();
            // Only a query containing start=0 followed by another parameter gets the two spaces;
            // any later page is empty, which ends a caller's paging.
            if (query.contains("start=0&")) {
                results.put(new JSONObject().put("key", "DOC").put("name", "Documentation").put("icon", new JSONObject().put("path", "/doc.png")));
                results.put(new JSONObject().put("key", "OPS").put("name", "Operations").put("icon", new JSONObject().put("path", "/ops.png")));
            }
            reply.put("results", results);
        } else if (path.equals("content/search")) {
            // Captures the space key and the title prefix before the trailing *, so title ~ "Ho*"
            // matches Home by prefix.
            Matcher cql = Pattern.compile("space = \"(.*)\" and title ~ \"(.*)\\*\"").matcher(query);
            cql.find();
            JSONArray results = new JSONArray();
            pages.values().stream().filter(p -> p.getString("space").equals(cql.group(1)) && p.getString("title").startsWith(cql.group(2)))
                    .forEach(results::put);
            reply.put("results", results);
        } else if (path.equals("content")) {
            String space = body.getJSONObject("space").getString("key");
            // A title already used in the same space gives a 400 with Confluence's message.
            if (pages.values().stream().anyMatch(p -> p.getString("space").equals(space) && p.getString("title").equals(body.getString("title")))) {
                status = 400;
                reply.put("message", "A page with this title already exists");
            } else {
                // The new id is 100 plus the map size, so the first page created next to seeded
                // page 1 gets "101"; the parent is the first ancestor's id, stored as a string.
                page = new JSONObject().put("id", String.valueOf(100 + pages.size())).put("title", body.getString("title")).put("space", space)
                        .put("parent", body.getJSONArray("ancestors").getJSONObject(0).get("id").toString()).put("version", 1)
                        .put("body", body.getJSONObject("body").getJSONObject("storage").getString("value"));
                pages.put(page.getString("id"), page);
                reply = view(page);
            }
        } else if (path.endsWith("/label")) {
            // JSONObject.append creates the labels array on first use and adds to it after that;
            // the reply is an empty object with status 200.
            page.append("labels", body.getString("name"));
        } else if (page == null) {
            status = 404;
            reply.put("message", "No content found with id");
        } else if (method.equals("GET")) {
            // A GET on a page adds version.number, which the connector needs in order to build its
            // update.
            reply = view(page).put("version", new JSONObject().put("number", page.getInt("version")));
        } else if (body.getJSONObject("version").getInt("number") != page.getInt("version") + 1) {
            status = 409;
            reply.put("message", "Version must be incremented on update");
        } else {
            page.put("version", page.getInt("version") + 1).put("title", body.getString("title"))
                    .put("body", body.getJSONObject("body").getJSONObject("storage").getString("value"));
            reply = view(page);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        // The exact byte length is given, so the response is sent with a fixed Content-Length
        // instead of chunked.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject view(JSONObject page) {
        // base and webui together form a page address ending in pageId=<id>, which the publish
        // test reads back out of pageLink.
        return new JSONObject().put("id", page.getString("id")).put("title", page.getString("title"))
                .put("_links", new JSONObject().put("base", "http://confluence.test").put("webui", "/pages/viewpage.action?pageId=" + page.getString("id")));
    }
}
