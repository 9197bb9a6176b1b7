/*
 * Tests workflow templates built from workflow functions. Before each test the host is started, a
 * workflow named Tools is stored from a fixture, and a post-function template named Tidy is made
 * from functions 0 and 1 of its transition 21, which yields the workflow named in TEMPLATE. The
 * tests edit that workflow through the functions endpoints so a draft appears, then check the
 * status endpoint's draft fields, discarding, publishing, the refusal to publish a nested
 * template, and the deletion of template workflows. The last test builds the template filter
 * through the bean factory and calls it with proxied requests to see which editor requests record
 * a draft.
 */
package com.telberia.jira.plugins.extender.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.DescriptorFactory;
import com.telberia.jira.plugins.extender.workflows.WorkflowFixture;

import java.lang.reflect.Proxy;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.JiraStandIn;
import standin.TestHost;

public class WorkflowTemplateUtilTest {
    /**
     * The name the tools give the workflow of post-function template 1; the tests reach it by this
     * name.
     */
    private static final String TEMPLATE = "extender-template-postFunction-1";

    @Before
    public void start() throws Exception {
        TestHost.start(true);
        WorkflowFixture.put("Tools", WorkflowFixture.TOOLS);
        // "from" lists function positions 0 and 1, so the template starts with two functions, the
        // count that the refused-publish test still expects.
        TestHost.call("POST", "/workflowTools/functions/template",
                "{\"workflowName\":\"Tools\",\"transitionId\":21,\"from\":\"0,1\",\"templateName\":\"Tidy\",\"templateDescription\":\"\"}");
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /**
     * Reads the template's status: its name, workflow count, and draft author and date, which are
     * null while there is no draft.
     */
    private static JSONObject status() throws Exception {
        return new JSONObject(TestHost.call("GET", "/workflowTemplateTools/postFunction/template/1", null).body);
    }

    private static int templateFunctions(String draftOrLive) throws Exception {
        String html = new JSONObject(TestHost.call("GET", "/workflowTools/functions/template/1" + draftOrLive + "/details", null).body).getString("data");
        // Functions are counted by list items in the returned HTML. Splitting on "<li" gives one
        // more piece than there are items: two items give three pieces, hence the minus one.
        return html.split("<li").length - 1;
    }

    /** Clones the first function of the template's workflow, which the tools keep as the template's draft. */
    private static void editTemplateWorkflow() throws Exception {
        // Cloning the function at position 0 to position 1 on transition 11 adds a third function,
        // which is why the draft then counts 3.
        assertEquals(200, TestHost.call("POST", "/workflowTools/functions/clone",
                "{\"workflowName\":\"" + TEMPLATE + "\",\"transitionId\":11,\"from\":0,\"to\":1}").status);
    }

    @Test
    public void aTemplatesDraftIsDiscardedOrPublished() throws Exception {
        JSONObject fresh = status();
        assertEquals("Tidy", fresh.getString("name"));
        assertEquals(1, fresh.getInt("workflows"));
        // isNull is true both for a missing key and for a JSON null, so either form counts as no
        // draft.
        assertTrue(fresh.isNull("draftAuthorName"));

        editTemplateWorkflow();
        // The edit came through a call without credentials, and the draft is expected to be
        // recorded under admin.
        assertEquals("admin", status().getString("draftAuthorName"));
        assertEquals(3, templateFunctions("/draft"));
        assertEquals(200, TestHost.call("POST", "/workflowTemplateTools/discard", "{\"templateType\":\"postFunction\",\"templateId\":1}").status);
        // Discarding clears the draft date.
        assertTrue(status().isNull("draftDate"));

        editTemplateWorkflow();
        assertEquals(200, TestHost.call("PUT", "/workflowTemplateTools/publish", "{\"templateType\":\"postFunction\",\"templateId\":1}").status);
        assertTrue(status().isNull("draftDate"));
        // After publishing, the live template shows the three functions the draft had.
        assertEquals(3, templateFunctions(""));
        // An unknown template id answers with status error instead of a template.
        assertEquals("error", new JSONObject(TestHost.call("GET", "/workflowTemplateTools/postFunction/template/7", null).body).getString("status"));
    }

    @Test
    public void aDraftHoldingATemplateIsNotPublished() throws Exception {
        // Copies functions 0 and 1 of Tools transition 21, the transition the template was made
        // from, for the paste below.
        TestHost.call("POST", "/workflowTools/functions/copy", "{\"workflowName\":\"Tools\",\"transitionId\":21,\"from\":0,\"to\":1,\"isDraft\":false}");
        // Pasting into the template's own workflow gives its draft template content.
        TestHost.call("POST", "/workflowTools/functions/paste", "{\"workflowName\":\"" + TEMPLATE + "\",\"transitionId\":11,\"from\":-1,\"to\":999}");
        TestHost.Reply published = TestHost.call("PUT", "/workflowTemplateTools/publish", "{\"templateType\":\"postFunction\",\"templateId\":1}");
        assertEquals("Template cannot be inside another template.", new JSONObject(published.body).getString("message"));
        // The refused publish leaves the live template at the two functions it was created with.
        assertEquals(2, templateFunctions(""));
    }

    @Test
    public void templateWorkflowsAreDeleted() throws Exception {
        editTemplateWorkflow();
        // Deleting by the name of an ordinary workflow answers 200 but leaves that workflow in
        // place.
        assertEquals(200, TestHost.call("DELETE", "/workflowTemplateTools/delete", "{\"workflowName\":\"Tools\"}").status);
        assertNotNull(WorkflowFixture.workflows().getWorkflow("Tools"));
        assertEquals(200, TestHost.call("DELETE", "/workflowTemplateTools/delete", "{\"workflowName\":\"" + TEMPLATE + "\"}").status);
        assertNull(WorkflowFixture.workflows().getWorkflow(TEMPLATE));

        editTemplateWorkflow();
        // The safe-delete path refuses GET with 405.
        assertEquals(405, TestHost.call("GET", "/workflowTemplateTools/internal/safe/delete", null).status);
        // The DELETE answer lists by name the template workflows it removed, here only the one the
        // edit above brought back.
        assertEquals("[\"" + TEMPLATE + "\"]", new JSONObject(TestHost.call("DELETE", "/workflowTemplateTools/internal/safe/delete", null).body)
                .getJSONArray("workflows").toString());
        assertEquals(2, WorkflowFixture.workflows().getWorkflows().size());
    }

    @Test
    public void theFilterMakesTheTemplatesWorkflowAndKeepsAnEditOfItsTransitionAsTheDraft() throws Exception {
        // Makes a condition template from condition 0 of transition 21; its workflow is the one
        // named in workflowName below.
        TestHost.call("POST", "/workflowTools/conditions/template",
                "{\"workflowName\":\"Tools\",\"transitionId\":21,\"from\":\"0\",\"templateName\":\"Group\",\"templateDescription\":\"\"}");
        // No HTTP request carries credentials here, so the admin is set in the authentication
        // context; the draft author is then expected to be admin.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName(JiraStandIn.ADMIN_NAME));
        Filter filter = (Filter) ComponentAccessor.getComponent(AutowireCapableBeanFactory.class).createBean(WorkflowTemplateFilter.class);
        String workflowName = "extender-template-condition-1";
        // as the workflow editor adds a condition to the template's transition and stores the workflow
        filter.doFilter(request(workflowName, "/jira/secure/admin/workflows/AddWorkflowTransitionCondition.jspa"), null, (request, response) -> {
            JiraWorkflow workflow = WorkflowFixture.workflows().getWorkflow(workflowName);
            ConditionDescriptor condition = DescriptorFactory.getFactory().createConditionDescriptor();
            condition.getArgs().put("class.name", "com.example.AllowCondition");
            workflow.getDescriptor().getAction(11).getRestriction().getConditionsDescriptor().getConditions().add(condition);
            WorkflowFixture.workflows().saveWorkflowWithoutAudit(workflow);
        });
        JSONObject template = new JSONObject(TestHost.call("GET", "/workflowTemplateTools/condition/template/1", null).body);
        assertEquals("admin", template.getString("draftAuthorName"));
        assertTrue(new JSONObject(TestHost.call("GET", "/workflowTools/conditions/template/1/draft/details", null).body).getString("data")
                .contains("com.example.AllowCondition"));

        TestHost.call("POST", "/workflowTemplateTools/discard", "{\"templateType\":\"condition\",\"templateId\":1}");
        // A view request whose chain changes nothing must not create a draft after the earlier one
        // was discarded.
        filter.doFilter(request(workflowName, "/jira/secure/admin/workflows/ViewWorkflowTransition.jspa"), null, (request, response) -> { });
        assertTrue(new JSONObject(TestHost.call("GET", "/workflowTemplateTools/condition/template/1", null).body).isNull("draftAuthorName"));
    }

    private static HttpServletRequest request(String workflowName, String uri) {
        // Only getParameter("workflowName") and getRequestURI return values; every other call,
        // other parameters included, returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(WorkflowTemplateUtilTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") ? ("workflowName".equals(args[0]) ? workflowName : null)
                        : method.getName().equals("getRequestURI") ? uri : null);
    }
}
