/*
 * Starts the shared test host once for the class and uses its ToolsHelper component to check how
 * stored messages are handed back. Each message is stored under a key and is then read back by an
 * issue key prefix.
 */
package com.telberia.jira.plugins.extender.config;

import static org.junit.Assert.assertEquals;

import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class ExtenderConfigurationImplTest {
    private static ToolsHelper toolsHelper;

    @BeforeClass
    public static void start() throws Exception {
        toolsHelper = TestHost.start(false).getComponent(ToolsHelper.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void messagesOfOneIssueAreHandedOverOnce() {
        toolsHelper.setMessage("admin@@ABC-1@TIME@1000", Arrays.asList("ABC-1", "info", "Done"));
        // This key also begins with admin@@ABC-1, so the first read below shows that lookup does
        // not mix one issue's messages into another issue whose key merely starts the same way.
        toolsHelper.setMessage("admin@@ABC-10@TIME@1001", Arrays.asList("ABC-10", "info", "Other issue"));

        assertEquals(Collections.singletonList(Arrays.asList("ABC-1", "info", "Done")), toolsHelper.getMessage("admin@@ABC-1"));
        // A second read of the same prefix is empty, so getMessage removes what it returns and
        // each message is handed over once.
        assertEquals(Collections.emptyList(), toolsHelper.getMessage("admin@@ABC-1"));
        assertEquals(1, toolsHelper.getMessage("admin@@ABC-10").size());
    }
}
