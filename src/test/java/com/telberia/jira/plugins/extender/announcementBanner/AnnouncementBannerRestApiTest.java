/*
 * Starts one TestHost for the class. A banner posted to /announcementBanner/set must be stored as
 * the jira.alertheader application property and read back through /announcementBanner/get.
 */
package com.telberia.jira.plugins.extender.announcementBanner;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class AnnouncementBannerRestApiTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void bannerIsSetAndRead() throws Exception {
        assertEquals(200, TestHost.call("POST", "/announcementBanner/set", "{\"body\":\"<b>Down at 5</b>\",\"visibility\":\"PRIVATE\"}").status);
        assertEquals("<b>Down at 5</b>", ComponentAccessor.getApplicationProperties().getText("jira.alertheader"));
        // Visibility comes back in lower case, PRIVATE as private and all as public, with the body
        // unchanged; the whole body is compared, so key order matters.
        assertEquals("{\"visibility\":\"private\",\"body\":\"<b>Down at 5</b>\"}", TestHost.call("GET", "/announcementBanner/get", null).body);
        TestHost.call("POST", "/announcementBanner/set", "{\"body\":\"\",\"visibility\":\"all\"}");
        assertEquals("{\"visibility\":\"public\",\"body\":\"\"}", TestHost.call("GET", "/announcementBanner/get", null).body);
        // An empty body is accepted, but a missing one is refused with this message.
        assertEquals("{\"message\":\"field 'body' is required\"}", TestHost.call("POST", "/announcementBanner/set", "{}").body);
    }
}
