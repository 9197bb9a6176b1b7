/*
 * Supplies a shared workflow definition and helpers for the workflow tools tests. TOOLS is
 * OSWorkflow XML; put() parses it with WorkflowLoader and stores it in the host's WorkflowManager,
 * after adding the three statuses its steps refer to. start() needs TestHost to be running and
 * puts TOOLS under two names, at() builds the start of a JSON request, upload() posts multipart
 * form data to the plugin's REST root, and transition() reads one action back out of a stored
 * workflow or its draft.
 */
package com.telberia.jira.plugins.extender.workflows;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.workflow.ConfigurableJiraWorkflow;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

import standin.JiraStandIn;
import standin.TestHost;

/** Workflows for the workflow tools' tests, put into the stand-in's WorkflowManager from workflow XML. */
public final class WorkflowFixture {
    /**
     * Package prefixes joined to simple class names to build class.name arguments, as TOOLS does
     * for its own functions.
     */
    public static final String CONDITIONS = "com.telberia.jira.plugins.extender.workflows.conditions.";
    public static final String VALIDATORS = "com.telberia.jira.plugins.extender.workflows.validators.";
    public static final String POST_FUNCTIONS = "com.telberia.jira.plugins.extender.workflows.postfunctions.";

    /**
     * Open (1) -Start (21)-> In Progress (2) -Close (31)-> Closed (3), and Reopen (41) from anywhere to Open.
     * Start has a condition block (group; OR of role and a foreign condition), a required-field and a foreign validator,
     * two post-functions and two properties; Close has screen 10000; Closed is not editable.
     */
    public static final String TOOLS = "<workflow>"
            + "<initial-actions><action id=\"1\" name=\"Create\"><results>"
            + "<unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results></action></initial-actions>"
            + "<global-actions><action id=\"41\" name=\"Reopen\"><results>"
            + "<unconditional-result old-status=\"null\" status=\"null\" step=\"1\"/></results></action></global-actions>"
            + "<steps><step id=\"1\" name=\"Open\"><meta name=\"jira.status.id\">1</meta><actions>"
            + "<action id=\"21\" name=\"Start\"><meta name=\"jira.description\">Begin work</meta>"
            + "<meta name=\"extender.transition.color\">red,white</meta><meta name=\"Opsbar-Sequence\">10</meta>"
            + "<restrict-to><conditions type=\"AND\">"
            + "<condition type=\"class\"><arg name=\"class.name\">" + CONDITIONS + "UserIsInGroup</arg>"
            + "<arg name=\"selectedGroups\">jira-administrators</arg></condition>"
            + "<conditions type=\"OR\"><condition type=\"class\"><arg name=\"class.name\">" + CONDITIONS + "UserIsInRole</arg>"
            + "<arg name=\"selectedRoles\">10002</arg></condition>"
            + "<condition type=\"class\"><arg name=\"class.name\">com.example.AllowCondition</arg></condition></conditions>"
            + "</conditions></restrict-to>"
            + "<validators><validator type=\"class\"><arg name=\"class.name\">" + VALIDATORS + "FieldRequired</arg>"
            + "<arg name=\"selectedCFs\">summary,duedate</arg></validator>"
            + "<validator type=\"class\"><arg name=\"class.name\">com.example.CheckValidator</arg></validator></validators>"
            + "<results><unconditional-result old-status=\"null\" status=\"underway\" step=\"2\"><post-functions>"
            + "<function type=\"class\"><arg name=\"class.name\">" + POST_FUNCTIONS + "ClearField</arg>"
            + "<arg name=\"field\">assignee</arg></function>"
            + "<function type=\"class\"><arg name=\"class.name\">" + POST_FUNCTIONS + "ReindexIssue</arg></function>"
            + "</post-functions></unconditional-result></results></action></actions></step>"
            + "<step id=\"2\" name=\"In Progress\"><meta name=\"jira.status.id\">3</meta><actions>"
            + "<action id=\"31\" name=\"Close\"><meta name=\"jira.fieldscreen.id\">10000</meta><results>"
            + "<unconditional-result old-status=\"null\" status=\"closed\" step=\"3\"/></results></action></actions></step>"
            + "<step id=\"3\" name=\"Closed\"><meta name=\"jira.status.id\">6</meta><meta name=\"jira.issue.editable\">false</meta></step>"
            + "</steps></workflow>";

    /**
     * Only static members; no instances are made.
     */
    private WorkflowFixture() {
    }

    /** A fresh licensed host holding TOOLS as the workflows "Tools" and "Other". */
    public static JiraStandIn start() throws Exception {
        // A new licensed host is started before the workflows are stored, since put() reads the
        // host's components.
        JiraStandIn host = TestHost.start(true);
        put("Tools", TOOLS);
        // The same definition under a second name lets tests move functions between two workflows.
        put("Other", TOOLS);
        return host;
    }

    /** A workflow tools request on the transition's functions at positions from and to, left open for more fields. */
    public static String at(String workflow, int transition, int from, int to) {
        // The closing brace is left off on purpose: at("Tools", 21, 0, 1) gives
        // {"workflowName":"Tools","transitionId":21,"from":0,"to":1,"isDraft":false, and the
        // caller appends more fields and the brace.
        return "{\"workflowName\":\"" + workflow + "\",\"transitionId\":" + transition + ",\"from\":" + from + ",\"to\":" + to + ",\"isDraft\":false";
    }

    /** The statuses of the fixture's steps, then the workflow under the name. */
    public static void put(String name, String xml) throws Exception {
        StatusManager statusManager = ComponentAccessor.getComponent(StatusManager.class);
        // Status 1 is used as a marker, so calling put() a second time on the same host does not
        // add the statuses again.
        if (statusManager.getStatus("1") == null) {
            statusManager.addStatus(new Status("1", "Open", "", new StatusCategory("new", "To Do", "blue-gray")));
            statusManager.addStatus(new Status("3", "In Progress", "", new StatusCategory("indeterminate", "In Progress", "yellow")));
            statusManager.addStatus(new Status("6", "Closed", "", new StatusCategory("done", "Done", "green")));
        }
        // The false argument asks WorkflowLoader not to validate the XML; the workflow is created
        // with no user.
        workflows().createWorkflow(null, new ConfigurableJiraWorkflow(name,
                WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false), workflows()));
    }

    /** A multipart POST as the admin: every text goes in a part named "file", the last one as the uploaded file. */
    public static TestHost.Reply upload(JiraStandIn host, String path, String... texts) throws Exception {
        // The request goes to the host's local port under the plugin's REST root, and path is
        // appended to it.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort()
                + "/jira/rest/extender/1.0" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Basic authentication with admin:admin, so the request runs as the admin user.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        // The boundary XyZ must match the delimiters written into the body below.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            // Each text is a part named "file"; only the last also gets the filename
            // function.ejson. With two texts, the first is a plain form field and the second is
            // the upload.
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"file\"")
                    .append(i == texts.length - 1 ? "; filename=\"function.ejson\"" : "").append("\r\n\r\n").append(texts[i]).append("\r\n");
        }
        try (OutputStream out = connection.getOutputStream()) {
            // The closing delimiter --XyZ-- ends the multipart body.
            out.write(body.append("--XyZ--\r\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above put their body on the error stream; if there is no stream, the
        // reply body is empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new TestHost.Reply(status, in == null ? "" : new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
    }

    public static WorkflowManager workflows() {
        return ComponentAccessor.getComponent(WorkflowManager.class);
    }

    /** The transition of the stored workflow (or of its draft). */
    public static ActionDescriptor transition(String name, boolean draft, int id) {
        // The draft flag picks the draft of the named workflow instead of the stored one.
        JiraWorkflow workflow = draft ? workflows().getDraftWorkflow(name) : workflows().getWorkflow(name);
        return workflow.getDescriptor().getAction(id);
    }
}
