/*
 * Checks the ownership change endpoint, which takes a JSON body naming a new owner plus
 * comma-separated dashboard and filter ids, and gives those items to that user. The user and the
 * managers are looked up once for the class and shared by both tests. Each test creates its own
 * pages and filters, posts the change, then reads them back to see who owns them. The HTTP status
 * tells a complete change (200) from one that ended early (204).
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.portal.DefaultPortalPageManager;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.QueryImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class OwnershipChangeApiTest {
    private static DefaultPortalPageManager pages;
    private static SearchRequestManager filters;
    private static ApplicationUser admin;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        // bob is the new owner in both tests; admin owns everything the tests create.
        ComponentAccessor.getUserManager().addUser(new ApplicationUser(20001L, "bob", "bob", "Bob", "bob@example.com", true), "bob");
        admin = ComponentAccessor.getUserManager().getUserByName("admin");
        pages = ComponentAccessor.getComponent(DefaultPortalPageManager.class);
        filters = ComponentAccessor.getComponent(SearchRequestManager.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void dashboardsAndFiltersGetTheNewOwner() throws Exception {
        long board = pages.create(new PortalPage.Builder().name("Ops").owner(admin).build()).getId();
        long filter = filters.create(new SearchRequest(new QueryImpl(null, null, "project = P"), admin, "Mine", null)).getId();
        // 999 names no dashboard, yet the call still answers 200.
        String body = "{\"owner\":\"bob\",\"dashboards\":\"" + board + ",999\",\"filters\":\"" + filter + "\"}";
        assertEquals(200, TestHost.call("POST", "/ownership/change", body).status);
        // Only the owner changes: the page name and the filter query stay as they were.
        assertEquals("bob Ops bob project = P", pages.getPortalPageById(board).getOwnerUserName() + " " + pages.getPortalPageById(board).getName()
                + " " + filters.getSearchRequestById(filter).getOwner().getName() + " " + filters.getSearchRequestById(filter).getQuery().getQueryString());
    }

    @Test
    public void anUnreadableIdEndsTheChangeAndKeepsEarlierOnes() throws Exception {
        long first = pages.create(new PortalPage.Builder().name("First").owner(admin).build()).getId();
        long second = pages.create(new PortalPage.Builder().name("Second").owner(admin).build()).getId();
        long filter = filters.create(new SearchRequest(new QueryImpl(null, null, "project = Q"), admin, "Q", null)).getId();
        // The space after the comma makes the second id unreadable.
        String body = "{\"owner\":\"bob\",\"dashboards\":\"" + first + ", " + second + "\",\"filters\":\"" + filter + "\"}";
        // Processing stops at that id with 204: the first dashboard already belongs to bob, while
        // the second dashboard and the filter, which come later, stay with admin.
        assertEquals(204, TestHost.call("POST", "/ownership/change", body).status);
        assertEquals("bob admin admin", pages.getPortalPageById(first).getOwnerUserName() + " " + pages.getPortalPageById(second).getOwnerUserName()
                + " " + filters.getSearchRequestById(filter).getOwner().getName());
        // A body with only a dashboard id and no filters field also answers 204, and the dashboard
        // stays with admin.
        assertEquals(204, TestHost.call("POST", "/ownership/change", "{\"owner\":\"bob\",\"dashboards\":\"" + second + "\"}").status);
        assertEquals("admin", pages.getPortalPageById(second).getOwnerUserName());
    }
}
