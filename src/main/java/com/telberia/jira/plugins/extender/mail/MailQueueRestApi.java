/*
 * Provides administrator-only REST endpoints under /mailQueue for inspecting and driving Jira's
 * outgoing mail queue. Each method first rejects callers who are not Jira administrators, then
 * rejects requests when the license is invalid. Only after both checks does it fetch the shared
 * MailQueue from ComponentAccessor. The GET status endpoint reports the queue's counters, while
 * each POST endpoint invokes one queue operation and answers with a fixed message. All responses
 * are maps that the REST layer serialises to JSON.
 */
package com.telberia.jira.plugins.extender.mail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.queue.MailQueue;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/mailQueue")
public class MailQueueRestApi {

    private final static Logger log = Logger.getLogger(MailQueueRestApi.class);
    private final ToolsHelper toolsHelper;

    public MailQueueRestApi(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }


    /**
     * Returns size, errorSize, isSending and sendingStarted, so a client can tell how much is
     * queued, how much failed, and whether sending is in progress and since when.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/status")
    public Response getStatus(@Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();

        log.debug("MailQueueRestApi - getStatus");

        // This order repeats in every endpoint: permission first, then license, so the queue is
        // never touched for a rejected request.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }



        // The queue is looked up from ComponentAccessor on every request instead of being held in
        // a field.
        MailQueue mailQueue = ComponentAccessor.getMailQueue();

        response.put("size", mailQueue.size());
        response.put("errorSize", mailQueue.errorSize());
        response.put("isSending", mailQueue.isSending());

        // When no sending start time exists, "-" is returned instead, so the field is a string
        // either way.
        if (mailQueue.getSendingStarted() != null) {
            Date date = new Date(mailQueue.getSendingStarted().getTime());
            // Uses the server's default time zone and millisecond precision, in the form
            // year-month-day hour:minute:second.millis.
            SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            response.put("sendingStarted", sdfOutput.format(date));
        } else {
            response.put("sendingStarted", "-");
        }

        return Response.ok(response).build();
    }

    /**
     * Empties the queue's error items through MailQueue.emptyErrorQueue.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/emptyErrorQueue")
    public Response emptyErrorQueue(@Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();

        log.debug("MailQueueRestApi - emptyErrorQueue");

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        MailQueue mailQueue = ComponentAccessor.getMailQueue();
        mailQueue.emptyErrorQueue();

        // The message is fixed. It only confirms that the call returned without an exception, not
        // how many items were affected.
        response.put("message", "done");

        return Response.ok(response).build();
    }

    /**
     * Asks the queue to resend the items held in its error queue. Like the other POST actions, it
     * returns only "done".
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/resendErrorQueue")
    public Response resendErrorQueue(@Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();

        log.debug("MailQueueRestApi - resendErrorQueue");

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        MailQueue mailQueue = ComponentAccessor.getMailQueue();
        mailQueue.resendErrorQueue();

        response.put("message", "done");

        return Response.ok(response).build();
    }

    /**
     * Triggers MailQueue.sendBuffer on the shared queue, behind the same permission and license
     * checks.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/sendBuffer")
    public Response sendBuffer(@Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();

        log.debug("MailQueueRestApi - sendBuffer");

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        MailQueue mailQueue = ComponentAccessor.getMailQueue();
        mailQueue.sendBuffer();

        response.put("message", "done");

        return Response.ok(response).build();
    }

    /**
     * Calls unstickQueue on the shared queue. Comparing /status before and after shows whether
     * isSending and sendingStarted changed.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/unstickQueue")
    public Response unstickQueue(@Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();

        log.debug("MailQueueRestApi - unstickQueue");

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        MailQueue mailQueue = ComponentAccessor.getMailQueue();
        mailQueue.unstickQueue();

        response.put("message", "done");

        return Response.ok(response).build();
    }
}
