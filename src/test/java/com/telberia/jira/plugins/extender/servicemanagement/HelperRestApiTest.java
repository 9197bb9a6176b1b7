/*
 * Tests the service-management helper endpoints and the portal transition filter against a project
 * with two issues in different statuses and a workflow whose steps and actions carry extender meta
 * attributes. The issue data endpoint is expected to turn those attributes into two things: the
 * hide-comment flag of the step that matches the issue's status, and a map from action id to
 * comment-required for that step's actions. One test posts to the customer transition URL over
 * HTTP, so the filter runs in the host's chain. Another builds the filter through the bean factory
 * and calls doFilter directly with a proxied request, checking that the body reaches the chain
 * unchanged.
 */
package com.telberia.jira.plugins.extender.servicemanagement;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.ConfigurableJiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.opensymphony.workflow.loader.WorkflowLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.JiraStandIn;
import standin.TestHost;

public class HelperRestApiTest {
    /**
     * Kept so the HTTP test can read the port the host listens on.
     */
    private static JiraStandIn host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start(true);
        Project project = new Project(10000L, "SD", "Service desk");
        ComponentAccessor.getProjectManager().addProject(project);
        IssueType request = new IssueType("10", "Request", "", "", false);
        // Status id 1 matches the jira.status.id meta of step 1 and status id 2 that of step 2,
        // which ties each issue to a workflow step.
        ComponentAccessor.getIssueManager().addIssue(new MutableIssue(101L, "SD-1", project, request, new Status("1", "Waiting for support", "", null)));
        ComponentAccessor.getIssueManager().addIssue(new MutableIssue(102L, "SD-2", project, request, new Status("2", "Resolved", "", null)));
        // Action 11 requires a customer comment and leads to step 2; action 12 has no such meta
        // and returns to step 1. Step 2 is marked to hide comments and has no actions.
        String xml = "<workflow><steps>"
                + "<step id=\"1\" name=\"Waiting\"><meta name=\"jira.status.id\">1</meta><actions>"
                + "<action id=\"11\" name=\"Resolve\"><meta name=\"extender.customer.transition.comment.required\">true</meta>"
                + "<results><unconditional-result old-status=\"x\" status=\"y\" step=\"2\"/></results></action>"
                + "<action id=\"12\" name=\"Escalate\"><results><unconditional-result old-status=\"x\" status=\"y\" step=\"1\"/></results></action>"
                + "</actions></step>"
                + "<step id=\"2\" name=\"Resolved\"><meta name=\"jira.status.id\">2</meta><meta name=\"extender.customer.comment.hide\">true</meta></step>"
                + "</steps></workflow>";
        WorkflowManager workflows = ComponentAccessor.getWorkflowManager();
        workflows.createWorkflow(null, new ConfigurableJiraWorkflow("Support flow",
                WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false), workflows));
        WorkflowSchemeManager schemes = ComponentAccessor.getWorkflowSchemeManager();
        // The single mapping entry has a null issue type key, and the test expects both Request
        // issues to be governed by this workflow.
        schemes.addSchemeToProject(project, schemes.createScheme("Support scheme", "", Collections.singletonMap(null, "Support flow")));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void portalGetsProjectAndIssueData() throws Exception {
        assertEquals("{\"projectId\":10000}", TestHost.call("GET", "/servicemanagement/portalData/SD", null).body);
        // An unknown project key gives projectId 0 rather than an error.
        assertEquals("{\"projectId\":0}", TestHost.call("GET", "/servicemanagement/portalData/NONE", null).body);
        // SD-1 is in step 1, so its hide flag is false. Only action 11 appears in the map, because
        // action 12 carries no comment-required meta.
        assertEquals("{\"extender.customer.comment.hide\":false,\"extender.customer.transition.comment.required.map\":{\"11\":true}}",
                TestHost.call("GET", "/servicemanagement/issueData/SD-1", null).body);
        // SD-2 is in the step marked to hide comments; only that flag is checked.
        assertEquals(true, TestHost.call("GET", "/servicemanagement/issueData/SD-2", null).body.contains("\"extender.customer.comment.hide\":true"));
        // An unknown issue key still gets an answer: the hide flag false and no map.
        assertEquals("{\"extender.customer.comment.hide\":false}", TestHost.call("GET", "/servicemanagement/issueData/SD-9", null).body);
    }

    @Test
    public void portalTransitionWithoutRequiredCommentIsRefused() throws Exception {
        // The request goes to the host's real port and path, so the filter in the servlet chain
        // handles it.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort()
                + "/jira/rest/servicedesk/1/customer/transition").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Basic authentication sends "user:password" encoded in base64, here for admin.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            // The comment holds only spaces, which the filter is expected to treat as missing for
            // action 11.
            out.write("{\"issueKey\":\"SD-1\",\"transitionId\":11,\"comment\":\"  \"}".getBytes(StandardCharsets.UTF_8));
        }
        // The refusal arrives as status 400. Its body is read from the error stream, because
        // HttpURLConnection throws on getInputStream for error codes.
        assertEquals(400, connection.getResponseCode());
        assertEquals(true, IOUtils.toString(connection.getErrorStream(), StandardCharsets.UTF_8)
                .contains("\"reasonKey\":\"extender.customer.transition.comment.required\""));
    }

    @Test
    public void portalTransitionThatNeedsNoCommentGoesOnWithItsBody() throws Exception {
        // Built by the bean factory, so the filter's injected dependencies are the host's
        // components.
        Filter filter = (Filter) ComponentAccessor.getComponent(AutowireCapableBeanFactory.class).createBean(FilterPortalTransition.class);
        // Three bodies that must pass through: an action needing no comment sent with an empty
        // comment, the comment-required action sent with a real comment, and text that is not
        // JSON.
        for (String body : new String[] {"{\"issueKey\":\"SD-1\",\"transitionId\":12,\"comment\":\"\"}",
                "{\"issueKey\":\"SD-1\",\"transitionId\":11,\"comment\":\"done\"}", "not json"}) {
            // A one-element array lets the lambda chain store what it read.
            String[] passedOn = new String[1];
            // The chain reads the request's input stream, so the assertion fails unless the filter
            // hands on a body equal to the one sent.
            filter.doFilter(request(body), null, (request, response) -> passedOn[0] = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
            assertEquals(body, passedOn[0]);
        }
    }

    /** A POST request of the servlet container that carries the body. */
    private static HttpServletRequest request(String body) {
        // The byte stream is made once per request, so every getInputStream call wraps the same
        // bytes; whatever one reader consumes is gone for the next.
        InputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getInputStream")) {
                        return new ServletInputStream() {
                            public int read() throws IOException {
                                return in.read();
                            }

                            public boolean isFinished() {
                                return false;
                            }

                            public boolean isReady() {
                                return true;
                            }

                            public void setReadListener(javax.servlet.ReadListener listener) {
                            }
                        };
                    }
                    // getMethod answers POST, and every other method, headers and parameters
                    // included, returns null.
                    return method.getName().equals("getMethod") ? "POST" : null;
                });
    }
}
