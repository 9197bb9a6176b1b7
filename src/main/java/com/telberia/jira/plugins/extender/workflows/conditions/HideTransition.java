/*
 * Workflow condition that decides from the call stack who is asking. It fails when the transition
 * list is being built by AbstractWorkflow.getAvailableActions or by the helper's condition preview
 * and check methods. It passes when an action is validated or run through the known issue, bulk
 * and toolbox transition paths. An invalid license fails it, and automatic transitions always
 * pass.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.log4j.Logger;

public class HideTransition extends AbstractJiraCondition {
    private static final Logger log = Logger.getLogger(HideTransition.class);

    private final ToolsHelper toolsHelper;

    public HideTransition(final ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @Override
    public boolean passesCondition(final Map transientVars, final Map args, final PropertySet ps) {
        if (log.isDebugEnabled())
            log.debug("passesCondition");

        // return false if the license is not valid
        if (!toolsHelper.isLicenseIsValid()) {
            if (log.isDebugEnabled())
                log.debug("isLicenseIsValid");
            return false;
        }

        TransitionOptions transitionOptions = TransitionOptions.toTransitionOptions(transientVars);

        if (transitionOptions.isAutomaticTransition()) {
            if (log.isDebugEnabled())
                log.debug("isAutomaticTransition");
            return true;
        }

        // inspect the call stack to find out who evaluates this condition
        try {
            if (log.isDebugEnabled())
                log.debug("throw new Exception()");
            // Throwing and catching an exception is used only to capture the current stack trace;
            // element 0 is this method and later elements are its callers, with the outermost
            // last.
            throw new Exception();
        } catch (Exception e) {
            StackTraceElement[] s = e.getStackTrace();
            // The flag starts true, so a call from a context that matches no rule passes.
            boolean passesCondition = true;
            for (StackTraceElement element : s) {
                final String className = element.getClassName();
                final String methodName = element.getMethodName();
                if (log.isDebugEnabled())
                    log.debug("className: " + className + ", methodName: " + methodName);

                // Blocking frames only clear the flag and the scan continues, while pass-through
                // frames return at once, so a pass-through frame anywhere in the stack wins. For
                // example, getAvailableActions called inside isValidAction yields true. The first
                // five rules compare names ignoring case; the last three only test whether the
                // class name contains a fragment.
                if (className.equalsIgnoreCase("com.opensymphony.workflow.AbstractWorkflow") && methodName.equalsIgnoreCase("getAvailableActions"))
                    passesCondition = false;
                else if (className.equalsIgnoreCase("com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper") && methodName.equalsIgnoreCase("getConditionsPreviewWithPassHtml"))
                    passesCondition = false;
                else if (className.equalsIgnoreCase("com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper") && methodName.equalsIgnoreCase("checkCondition"))
                    passesCondition = false;
                else if (className.equalsIgnoreCase("com.atlassian.jira.issue.IssueUtilsBean") && methodName.equalsIgnoreCase("isValidAction"))
                    return true;
                else if (className.equalsIgnoreCase("com.atlassian.jira.workflow.IssueWorkflowManagerImpl") && methodName.equalsIgnoreCase("isValidAction"))
                    return true;
                else if (className.contains("com.fca.jira.plugins.workflowToolbox.CreateIssue"))
                    return true;
                else if (className.contains("BulkWorkflowTransition"))
                    return true;
                else if (className.contains("ToolboxTransitionManager") && methodName.contains("transitionIssue"))
                    return true;
            }
            return passesCondition;
        }
    }
}
