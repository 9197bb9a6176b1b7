/*
 * Workflow validator that fails a transition when any listed field is empty on the issue. Field
 * ids come from the comma-separated "selectedCFs" arg, and each is resolved through FieldService
 * and its value read as a string. An empty string adds a required-field error, and all errors are
 * collected into errorsMap before a single exception. Checking is skipped entirely for actionId 1
 * with no pkey when skipCloneIssue is "yes".
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class FieldRequired implements Validator {
	private static final Logger log = Logger.getLogger(FieldRequired.class);
	private final ToolsHelper toolsHelper;
	private final FieldService fieldService;
	private InvalidInputException errorsMap;
	private static final String DEFAULT_ERROR_MESSAGE = " is required.";
	private static final String REQUIRED_I18N_KEY = "issue.field.required";

	public FieldRequired(FieldService fieldService, ToolsHelper toolsHelper) {
		this.toolsHelper = toolsHelper;
		errorsMap = new InvalidInputException();
		this.fieldService = fieldService;
	}

	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {

		Issue issue = (Issue) transientVars.get("issue");
		String skipCloneIssue = (String) args.get("skipCloneIssue");

		// A missing pkey becomes "", which the skip check below treats as absent.
		String pkey = transientVars.get("pkey") == null ? "" : transientVars.get("pkey").toString();

		String values = (String) args.get("selectedCFs");
		String validationMessage = (String) args.get("validationMessage");
		String bindToFields = (String) args.get("bindToFields");
		// Precondition: transientVars holds an Integer under "actionId", which is unboxed here.
		int actionId = (Integer) transientVars.get("actionId");

		if (log.isDebugEnabled()) {
			log.debug("skipCloneIssue: " + skipCloneIssue);
			log.debug("pkey: " + pkey);
			log.debug("values: " + values);
			log.debug("validationMessage: " + validationMessage);
			log.debug("bindToFields: " + bindToFields);
			log.debug("actionId: " + actionId);
			log.debug("transientVars: " + transientVars);
			log.debug("args: " + args);

		}

		StringTokenizer st = new StringTokenizer(values, ",");

		// The skip case needs all three: skipCloneIssue "yes" in any case, actionId 1 and an empty
		// pkey. Together they bypass every field check, leaving only debug logging.
		if (skipCloneIssue != null && skipCloneIssue.equalsIgnoreCase("yes") && actionId == 1 && pkey.equals("")) {
			if (log.isDebugEnabled()) {
				log.debug("args: " + args);
				log.debug("transientVars: " + transientVars);
				log.debug("skipCloneIssue: " + skipCloneIssue);
				log.debug("pkey: " + pkey);
			}
		} else {

			while (st.hasMoreTokens()) {
				String fieldKey = st.nextToken();
				Field field = null;

				// The two *_transition pseudo-ids resolve to the real issuelinks and attachment
				// fields for error placement, but the suffixed key is still passed to
				// getFieldValueAsString.
				if (fieldKey.equals("issuelinks_transition")) {
					field = fieldService.getFieldById("issuelinks");
					fieldKey = "issuelinks_transition";
				} else if (fieldKey.equals("attachment_transition")) {
					field = fieldService.getFieldById("attachment");
					fieldKey = "attachment_transition";
				} else {
					field = fieldService.getFieldById(fieldKey);
				}

				// Ids that resolve to no field are skipped without error.
				if (field != null) {
					String fieldValue = fieldService.getFieldValueAsString(fieldKey, issue, transientVars);
					// Only an exact empty string counts as missing; whitespace-only text passes.
					if (fieldValue.equals("")) {
						String errorMessage = toolsHelper.getI18nHelper().getUnescapedText(REQUIRED_I18N_KEY);
						if ((errorMessage == null) || errorMessage.equals(""))
							errorMessage = DEFAULT_ERROR_MESSAGE; // Set the default
														// error message is
														// required.
						else{
							// Every "{0}" placeholder is removed so the text reads without a field
							// name.
							errorMessage = errorMessage.replaceAll("\\{0\\}","");
						}
						// addErrorToField returns the updated exception, which replaces errorsMap
						// so later fields add to it.
						errorsMap = fieldService.addErrorToField(errorsMap, errorMessage, field, validationMessage, bindToFields, transientVars);
						if (log.isDebugEnabled()) {
							log.debug("errorsMap: " + errorsMap);
						}
					}

				}
			}
		}
		// Errors are thrown only when the license is valid; otherwise the transition passes even
		// with empty fields.
		if (toolsHelper.isLicenseIsValid() && toolsHelper.validationHasAnyError(errorsMap)) {
			throw new InvalidInputException(errorsMap);
		}
	}

}
