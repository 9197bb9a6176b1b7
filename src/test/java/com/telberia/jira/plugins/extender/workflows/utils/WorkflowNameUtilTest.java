/*
 * Tests the workflow rename resource on two kinds of workflow: one used by no scheme, and one that
 * a scheme assigns to a project. Each test starts a licensed host, puts workflows from the TOOLS
 * fixture and creates a draft before renaming. In the second case, the projects point at the new
 * name only after a background task finishes, so the test polls the tasks resource before checking
 * the scheme.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.telberia.jira.plugins.extender.workflows.WorkflowFixture;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import standin.TestHost;

public class WorkflowNameUtilTest {
    private static final String RENAME = "/workflowTools/name/rename";

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /**
     * Builds the JSON by plain concatenation, so the names must not contain quotes or backslashes.
     */
    private static String rename(String oldName, String newName) {
        return "{\"oldWorkflowName\":\"" + oldName + "\",\"newWorkflowName\":\"" + newName + "\"}";
    }

    @Test
    public void anInactiveWorkflowIsRenamedInPlace() throws Exception {
        TestHost.start(true);
        WorkflowFixture.put("Tools", WorkflowFixture.TOOLS);
        WorkflowFixture.put("Other", WorkflowFixture.TOOLS);
        WorkflowFixture.workflows().createDraftWorkflow(null, "Tools");

        // The new name is sent with surrounding spaces. The reply and the stored workflow use it
        // trimmed, the old name no longer resolves, and the draft moves to the new name.
        JSONObject renamed = new JSONObject(TestHost.call("POST", RENAME, rename("Tools", " Tools 2 ")).body);
        assertEquals("success", renamed.getString("status"));
        assertEquals("Tools 2", renamed.getString("newWorkflowName"));
        assertNull(WorkflowFixture.workflows().getWorkflow("Tools"));
        assertEquals("Start", WorkflowFixture.workflows().getWorkflow("Tools 2").getDescriptor().getAction(21).getName());
        assertNotNull(WorkflowFixture.workflows().getDraftWorkflow("Tools 2"));

        // A name already taken, an unknown old name and a missing newWorkflowName are each refused
        // with their own message.
        assertEquals("Workflow 'Other' already exist.", new JSONObject(TestHost.call("POST", RENAME, rename("Tools 2", "Other")).body).getString("message"));
        assertEquals("Workflow 'Gone' does not exist.", new JSONObject(TestHost.call("POST", RENAME, rename("Gone", "New")).body).getString("message"));
        assertEquals("Insert new Workflow name", new JSONObject(TestHost.call("POST", RENAME, "{\"oldWorkflowName\":\"Other\"}").body).getString("message"));
    }

    @Test
    public void anActiveWorkflowIsCopiedAndItsProjectsAreMigratedToTheCopy() throws Exception {
        TestHost.start(true);
        WorkflowFixture.put("Live", WorkflowFixture.TOOLS);
        Project project = new Project(10000L, "TP", "Test project");
        ComponentAccessor.getProjectManager().addProject(project);
        WorkflowSchemeManager schemes = ComponentAccessor.getComponent(WorkflowSchemeManager.class);
        // The scheme maps the null issue type, Jira's default mapping, to Live, which is why any
        // issue type id such as "1" resolves to Live 2 later.
        schemes.addSchemeToProject(project, schemes.createScheme("Scheme", "", Collections.singletonMap(null, "Live")));
        WorkflowFixture.workflows().createDraftWorkflow(null, "Live");

        assertEquals("success", new JSONObject(TestHost.call("POST", RENAME, rename("Live", "Live 2")).body).getString("status"));
        assertNull(WorkflowFixture.workflows().getDraftWorkflow("Live"));
        // Polls the tasks resource up to 50 times, 100 ms apart (about 5 s), until its status is
        // done; if it never is, the loop simply ends and the scheme assertion fails.
        for (int i = 0; i < 50 && !"done".equals(new JSONObject(TestHost.call("GET", "/workflowTools/name/tasks", null).body).getString("status")); i++) {
            Thread.sleep(100);
        }
        assertEquals("Live 2", schemes.getWorkflowName(project, "1"));
        assertNotNull(WorkflowFixture.workflows().getWorkflow("Live 2").getDescriptor().getAction(21));
    }
}
