package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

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
        StatusManager statuses = ComponentAccessor.getComponent(StatusManager.class);
        StatusCategory category = new StatusCategory("new", "To Do", "blue-gray");
        for (String id : new String[] {"1", "2", "3", "4"}) {
            statuses.addStatus(new Status(id, "Status " + id, null, category));
        }

        assertEquals(200, TestHost.call("POST", "/statusTools/move", "{\"id\":3,\"from\":3,\"to\":1}").status);
        assertEquals("3 1 2 4", order(statuses));
        assertEquals(200, TestHost.call("POST", "/statusExport/move", "{\"id\":1,\"from\":2,\"to\":4}").status);
        assertEquals("3 2 4 1", order(statuses));
        assertEquals("{\"message\":\"Status '9' not found\"}", TestHost.call("POST", "/statusTools/move", "{\"id\":9,\"from\":1,\"to\":2}").body);
        assertEquals("{\"message\":\"Status '9' not found\"}", TestHost.call("POST", "/statusExport/move", "{\"id\":9,\"from\":1,\"to\":2}").body);
    }

    private static String order(StatusManager statuses) {
        return statuses.getStatuses().stream().map(Status::getId).collect(Collectors.joining(" "));
    }
}
