/*
 * Post function that builds a popup message for the issue in the transition and hands it to
 * ToolsHelper, stored under a key made of user, issue and time. It reads the message settings from
 * args and strips script tags from body and title. It fills field values into the body through
 * FieldService, converts wiki markup to HTML when asked, and adds a hidden width marker. Nothing
 * is stored when the issue has no key.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DisplayMessage extends AbstractJiraFunctionProvider {
    private final static Logger log = Logger.getLogger(DisplayMessage.class);
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;
    private final FieldService fieldService;

    public DisplayMessage(ToolsHelper toolsHelper, FieldService fieldService, TextHelper textHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
        this.textHelper = textHelper;
    }


    public void execute(Map transientVars, Map args, PropertySet ps) {
        final MutableIssue issue = getIssue(transientVars);
        final String issueKey = issue.getKey();

        // type, body, title and autoClose must be present in args, because toString is called on
        // each without a null check.
        final String type = args.get("type").toString();
        // A missing or empty width becomes "default", which later stops the hidden width span from
        // being added.
        final String width = args.get("width") != null && !args.get("width").equals("") ? args.get("width").toString() : "default";
        // Only a missing, empty or "html" renderer means HTML. Any other value, for example
        // "text", is treated as "wikiMarkup".
        final String renderer = args.get("renderer") == null || args.get("renderer").equals("") || args.get("renderer").equals("html") ? "html" : "wikiMarkup";

        final String body = toolsHelper.removeJavaScriptTag(args.get("body").toString());
        final String title = toolsHelper.removeJavaScriptTag(args.get("title").toString());
        final String autoClose = args.get("autoClose").toString();

        final String time = Calendar.getInstance().getTimeInMillis() + "";

        // Without a logged-in user there is no one to show the message to, so nothing is stored.
        if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null) {
            return;
        }
        final String userKey = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey();

        if (log.isDebugEnabled()) {
            log.debug("DisplayMessage IN : " + body);
            log.debug("DisplayMessage IN renderer: " + (renderer == null ? "NULL" : renderer));
            log.debug("DisplayMessage IN title: " + title);
            log.debug("DisplayMessage IN autoClose: " + autoClose);
        }


        // Field values are filled in before the wiki conversion, so the inserted values also pass
        // through the renderer.
        String checkedBody = fieldService.getFieldValueForMessage(body, issue, transientVars);
        if (renderer.equals("wikiMarkup")) {
            checkedBody = textHelper.convertWikiMarkupToHtml(checkedBody, issue);
        }

        if (!width.equals("default")) {
            // The width travels inside the body as a hidden span with id extender_message_flag.
            // For example, width 600 adds a span whose text is 600.
            checkedBody = checkedBody + "<span id=\"extender_message_flag\" style=\"display: none; visibility: hidden;\">" + width + "</span>";
        }

        if (log.isDebugEnabled()) {
            log.debug("DisplayMessage OUT : " + checkedBody);
        }


        if (issueKey != null) {

            // This order fixes what sits at each index: 0 issue key, 1 type, 2 body, 3 title, 4
            // autoClose, 5 time, 6 user key, 7 width.
            List<String> newMessage = Arrays.asList(issueKey, type, checkedBody, title, autoClose, time, userKey, width);
            // For user key admin, issue ABC-1 and time 1000 the key is "admin@@ABC-1@TIME@1000".
            // Two messages for the same user and issue therefore differ only by their millisecond
            // stamp.
            final String messageKey = userKey + "@@" + issueKey + "@TIME@" + time;

            if (log.isDebugEnabled()) {
                log.debug("execute messageKey: " + messageKey + ", issueKey: " + issueKey + ", autoClose: " + autoClose + ", body: " + checkedBody + ", title: " + title + ", time: " + time + ", userKey: " + userKey + ", width: " + width);
            }

            toolsHelper.setMessage(messageKey, newMessage);
        }
    }

}
