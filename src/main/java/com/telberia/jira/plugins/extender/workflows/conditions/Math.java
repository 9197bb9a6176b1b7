/*
 * Workflow condition that evaluates a configured arithmetic expression against the transitioning
 * issue through FieldService and passes when the result is 1. The expression and an optional check
 * value come from the args saved by MathFactory.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class Math extends AbstractJiraCondition {
	private static final Logger log = Logger.getLogger(Math.class);

	private final ToolsHelper toolsHelper;
	private final FieldService fieldService;

	public Math(ToolsHelper toolsHelper, FieldService fieldService) {
		this.toolsHelper = toolsHelper;
		this.fieldService = fieldService;
	}

	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
		MutableIssue issue = (MutableIssue) transientVars.get("issue");
		String mathExpression = (String) args.get("mathExpression");
		String checkValue = (String) args.get("checkValue");

		// Unlike the status conditions, an invalid license always blocks the transition here,
		// whatever the arguments.
		if (!this.toolsHelper.isLicenseIsValid())
			return false;

		if (log.isDebugEnabled()) {
			log.debug(issue.getKey() + " passesCondition mathExpression:" + mathExpression + ", checkValue:"
					+ checkValue);
			log.debug(issue.getKey() + " passesCondition args:" + args);
			log.debug(issue.getKey() + " passesCondition transientVars:" + transientVars);
			log.debug(issue.getKey() + " passesCondition ps:" + ps);
		}


		// A null or empty expression fails at once and is never handed to the field service.
		if ((mathExpression == null) || (mathExpression.equals(""))) {
			return false;
		}

		// the condition passes only when the expression evaluates to exactly 1
		double result = this.fieldService.getMathResult(mathExpression, checkValue, issue, transientVars);
		double passesDouble = 1;

		if (log.isDebugEnabled()) {
			log.debug(issue.getKey() + " passesCondition compareResult:" + Double.compare(result, passesDouble));
		}
		// Double.compare is exact, so 1.0 passes while 0.9999 or 2.0 fail, and a NaN result fails
		// too.
		return Double.compare(result, passesDouble) == 0;
	}
}
