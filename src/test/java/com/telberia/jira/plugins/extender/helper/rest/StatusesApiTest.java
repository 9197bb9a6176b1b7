/*
 * Checks that the two move endpoints, /statusTools/move and /statusExport/move, reorder the host's
 * statuses the same way. Both answer an unknown id with a not-found message.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;

import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Test;

import standin.TestHost;

public class StatusesApiTest {

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void aStatusIsMovedUpOrDownByTheDistanceFromTo() throws Exception {
        TestHost.start(true);
        // the statuses of Jira's system workflow, there from the start
        StatusManager statuses = ComponentAccessor.getComponent(StatusManager.class);
        assertEquals("1 3 4 5 6", order(statuses));

        // Positions are 1-based: id 4 sits at position 3 of 1 3 4 5 6 and moves to position 1.
        assertEquals(200, TestHost.call("POST", "/statusTools/move", "{\"id\":4,\"from\":3,\"to\":1}").status);
        assertEquals("4 1 3 5 6", order(statuses));
        // Id 1 leaves position 2, giving 4 3 5 6, and is inserted at position 4, giving 4 3 5 1 6.
        assertEquals(200, TestHost.call("POST", "/statusExport/move", "{\"id\":1,\"from\":2,\"to\":4}").status);
        assertEquals("4 3 5 1 6", order(statuses));
        assertEquals("{\"message\":\"Status '9' not found\"}", TestHost.call("POST", "/statusTools/move", "{\"id\":9,\"from\":1,\"to\":2}").body);
        assertEquals("{\"message\":\"Status '9' not found\"}", TestHost.call("POST", "/statusExport/move", "{\"id\":9,\"from\":1,\"to\":2}").body);
    }

    private static String order(StatusManager statuses) {
        // Status ids joined by spaces in the manager's order, so one string comparison checks the
        // whole order.
        return statuses.getStatuses().stream().map(Status::getId).collect(Collectors.joining(" "));
    }
}
