/*
 * Starts a host before every test and stops it after. Each page is fetched over real HTTP as the
 * seeded admin through page(). Each test prepares data through host components or
 * ComponentAccessor, then checks two things: the HTML that comes back, and the state the
 * components hold afterwards. The admin test also reloads its page with a plain GET, to show that
 * saved values survive beyond the POST reply.
 */
package com.telberia.jira.plugins.extender.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.ConfigurableJiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplateContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

/** The plugin's pages as the start serves them: /jira/secure/alias.jspa, rendered from their actions. */
public class ExtenderPagesTest {
    private JiraStandIn host;

    @Before
    public void start() throws Exception {
        // Unlike the class-wide start in the other test of this package, the host here is started
        // and stopped around each test, and two tests both create the developers group.
        host = TestHost.start(true);
    }

    @After
    public void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void adminPageSavesThePostedSettingsAndShowsThemAgain() throws Exception {
        // The group must exist before posting, so that it can be saved and then shown as a
        // selected option of the transitionsTabGroup select.
        ComponentAccessor.getGroupManager().createGroup("developers");
        // transitionsTabGroup is posted twice; the assertion below expects both values back as a
        // list in posting order.
        String saved = page("ExtenderAdminAction", "bulkMailConfiguration=true&linkTargetConfiguration=false&screensFields=25"
                + "&transitionsTabGroup=developers&transitionsTabGroup=jira-administrators");

        // The component is read directly, so these checks cover what was stored, not just what the
        // reply page echoes; screensFields comes back as the string "25".
        ExtenderConfiguration configuration = host.getComponent(ExtenderConfiguration.class);
        assertEquals("true", configuration.getBulkMailConfiguration());
        assertEquals("false", configuration.getLinkTargetConfiguration());
        assertEquals("25", configuration.getNumberConfiguration("screensFields"));
        assertEquals(Arrays.asList("developers", "jira-administrators"), configuration.getTransitionsTabGroup());
        // The same checks run on the POST reply and on a later GET, showing that the settings are
        // rendered from storage both times.
        for (String shown : new String[] {saved, page("ExtenderAdminAction", null)}) {
            // String.matches must match the whole text, hence the leading and trailing .*; (?s)
            // lets them cross newlines, and .*? finds the selected option after that select's
            // opening tag.
            assertTrue(shown, shown.matches("(?s).*<select name=\"bulkMailConfiguration\".*?<option value=\"true\" selected=\"selected\">.*"));
            assertTrue(shown, shown.matches("(?s).*<select name=\"linkTargetConfiguration\".*?<option value=\"false\" selected=\"selected\">.*"));
            assertTrue(shown, shown.contains("id=\"screensFields\" value=\"25\""));
            assertTrue(shown, shown.matches("(?s).*<select name=\"transitionsTabGroup\".*?<option value=\"developers\" selected=\"selected\">.*"));
        }
    }

    @Test
    public void templatesPageListsTheTransitionsThatUseATemplate() throws Exception {
        ToolsHelper toolsHelper = host.getComponent(ToolsHelper.class);
        // The number 1L given here is the same one the workflow condition below names as
        // conditionExtenderTemplateId, which is how the page links the template to its transition.
        FunctionTemplateContainer templates = new FunctionTemplateContainer();
        templates.addNewTemplate("condition", "Only managers", "managers may", 1L, new Date(), "admin");
        toolsHelper.saveTemplates(templates);
        ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
        WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
        // A minimal workflow: a Create action leads to step 1 (Open), which has transition 11
        // (Approve), and Approve is restricted by the TemplateFunction condition using template 1.
        String xml = "<workflow><initial-actions><action id=\"1\" name=\"Create\"><results>"
                + "<unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results></action></initial-actions>"
                + "<steps><step id=\"1\" name=\"Open\"><actions><action id=\"11\" name=\"Approve\"><restrict-to><conditions>"
                + "<condition type=\"class\"><arg name=\"class.name\">com.telberia.jira.plugins.extender.workflows.conditions.TemplateFunction</arg>"
                + "<arg name=\"conditionExtenderTemplateId\">1</arg></condition></conditions></restrict-to><results>"
                + "<unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results></action></actions></step></steps></workflow>";
        workflowManager.createWorkflow(admin, new ConfigurableJiraWorkflow("Approvals", WorkflowLoader.load(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false), workflowManager));

        String conditions = page("ExtenderConditionTemplate", null);
        assertTrue(conditions, conditions.contains("<td>Only managers</td>"));
        // The expected link is built from the workflow name Approvals, step 1 and transition 11; &
        // appears as &amp; because it sits in HTML.
        assertTrue(conditions, conditions.contains("workflowMode=live&amp;workflowName=Approvals&amp;workflowStep=1&amp;descriptorTab=conditions"
                + "&amp;workflowTransition=11\">Approvals: Approve (11)</a>"));
        // Only a condition template was saved, so the validator page shows its empty-state text.
        assertTrue(page("ExtenderValidatorTemplate", null).contains("There are no validator templates."));
    }

    @Test
    public void toolPagesShowTheHostsData() throws Exception {
        ComponentAccessor.getGroupManager().createGroup("developers");
        // Sets the pac setting so that the backup page can be checked for its backup link.
        host.getComponent(ExtenderConfiguration.class).setPacConfiguration("true");
        assertTrue(page("ExtenderGroupUsage", null).contains("<li>developers</li>"));
        assertTrue(page("ExtenderBackupRestore", null).contains("settings/backup/com.telberia.jira.plugins.extender.pac\">"));
        assertTrue(page("ExtenderWorkflowAnalyzer", null).contains("<option value=\"com.telberia.jira.plugins.extender\">"));
    }

    /** The page of the alias, as the seeded administrator: GET, or POST of the form when there is one. */
    private String page(String alias, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + "/jira/secure/" + alias + ".jspa")
                .openConnection();
        // Basic authentication sends base64 of "admin:admin", the seeded administrator's
        // credentials, on every request.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        // setDoOutput(true) makes HttpURLConnection send a POST; with a null form the request
        // stays a GET.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request. Checking for 200 here, with the alias as the failure
        // message, comes before getInputStream, which would throw on an error status.
        assertEquals(alias, 200, connection.getResponseCode());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; the bytes are only collected
            // here.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        // The text is decoded once, after all bytes are collected, so a multi-byte UTF-8 character
        // split across two reads is not broken.
        return text.toString("UTF-8");
    }
}
