/*
 * Workflow validator that compares a date field on the transitioning issue against either a second
 * date field or a relative expression such as "now" or "-1d". validate reads its settings from
 * args written by CompareDateFactory and fetches values through FieldService. It normalises both
 * dates with getCalendarTypeWithComparison, tests them with compareDate and, on failure, builds
 * the text with generateErrorMessage. Errors are gathered into the errorsMap field through
 * FieldService.addErrorToField. Malformed values throw at once, while comparison and missing-value
 * errors throw only when the license check passes.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class CompareDate implements Validator {
	private static final Logger log = Logger.getLogger(CompareDate.class);
	private final ToolsHelper toolsHelper;
	private final FieldService fieldService;
	private final ApplicationProperties applicationProperties;
	private InvalidInputException errorsMap;
	private static final String DEFAULT_ERROR_MESSAGE = " is required.";
	private static final String REQUIRED_I18N_KEY = "issue.field.required";

	public CompareDate(@JiraImport ApplicationProperties applicationProperties, FieldService fieldService, ToolsHelper toolsHelper) {
		this.toolsHelper = toolsHelper;
		errorsMap = new InvalidInputException();
		this.fieldService = fieldService;
		this.applicationProperties = applicationProperties;

	}

	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {

		MutableIssue mutableIssue = (MutableIssue) transientVars.get("issue");
		String stringOne = (String) args.get("dateOne");
		String condition = (String) args.get("condition");
		String compareWith = (String) args.get("compareWith");
		String expression = (String) args.get("expression");
		String stringTwo = (String) args.get("dateTwo");
		// includeTime is true only for "yes" in any letter case; any other text compares whole
		// days.
		boolean includeTime = args.get("includeTime").toString().equalsIgnoreCase("yes") ? true : false;
		String validationMessage = (String) args.get("validationMessage");
		String bindToFields = (String) args.get("bindToFields");
		Field fieldOne = fieldService.getFieldById(stringOne);
		Field fieldTwo = fieldService.getFieldById(stringTwo);

		// Validation runs only when date mode has both fields resolved, or when any other
		// compareWith value has fieldOne and a non-null expression; otherwise the transition
		// passes with only a debug log.
		if ((compareWith.equalsIgnoreCase("date") && fieldOne != null && fieldTwo != null)
				|| ((!compareWith.equalsIgnoreCase("date") && fieldOne != null && expression != null))) {
			Object objectFieldOne = fieldService.getFieldValue(stringOne, mutableIssue, transientVars);
			Object objectFieldTwo = fieldService.getFieldValue(stringTwo, mutableIssue, transientVars);
			Date dateOne = null, dateTwo = null;

			// A null value casts to a null Date without error and is reported below as required;
			// only a non-Date object throws here, and it does so before the license check.
			try {
				dateOne = (Date) objectFieldOne;
			} catch (ClassCastException cc) {
				if (log.isDebugEnabled()) {
					log.debug("dateOne: is not a valid Date object");
				}
				errorsMap = fieldService.addErrorToField(errorsMap, fieldOne.getName() + " not a valid date", fieldOne, "",
						bindToFields, transientVars);

				throw new InvalidInputException(errorsMap);
			}

			if (compareWith.equalsIgnoreCase("date"))
				try {
					dateTwo = (Date) objectFieldTwo;
				} catch (ClassCastException cc) {
					if (log.isDebugEnabled()) {
						log.debug("dateTwo (date): is not a valid Date object");
					}
					errorsMap = fieldService.addErrorToField(errorsMap, fieldTwo.getName() + " not a valid date", fieldTwo, "",
							bindToFields, transientVars);
					throw new InvalidInputException(errorsMap);
				}
			else {
				dateTwo = getExpressionDate(expression);
				// An unparsable expression fails the transition at once, with the error attached
				// to fieldOne.
				if (dateTwo == null) {
					if (log.isDebugEnabled()) {
						log.debug("dateTwo (expression): is not a valid Date object");
					}
					errorsMap = fieldService.addErrorToField(errorsMap, " - invalid expression '" + expression + "'", fieldOne,
							"", bindToFields, transientVars);
					throw new InvalidInputException(errorsMap);
				}
			}
			// do the date comparison
			boolean valid = false;
			if (dateOne != null && dateTwo != null) {

				Calendar calandarOne = getCalendarTypeWithComparison(dateOne, includeTime);
				Calendar calandarTwo = getCalendarTypeWithComparison(dateTwo, includeTime);
				valid = compareDate(calandarOne, calandarTwo, condition);
				if (!valid) {
					String errorMessage = generateErrorMessage(fieldTwo, condition, compareWith, expression);
					errorsMap = fieldService.addErrorToField(errorsMap, errorMessage, fieldOne, validationMessage, bindToFields,
							transientVars);
				}

			} else {
				// Missing dates use the required-field text from I18n, falling back to
				// DEFAULT_ERROR_MESSAGE when that text is null or empty.
				String errorMessage = toolsHelper.getI18nHelper().getUnescapedText(REQUIRED_I18N_KEY);
				if ((errorMessage == null) || errorMessage.equals(""))
					errorMessage = DEFAULT_ERROR_MESSAGE; // Set the default
														// error message is
														// required.
				else {
					// Every "{0}" placeholder is removed, so the text no longer expects a field
					// name.
					errorMessage = errorMessage.replaceAll("\\{0\\}", "");
				}
				if (dateOne == null) {
					errorsMap = fieldService.addErrorToField(errorsMap, errorMessage, fieldOne, "", bindToFields, transientVars);

				}
				if (dateTwo == null) {
					// In expression mode a null dateTwo has already thrown above, so this reports
					// fieldTwo only in date mode.
					if (compareWith.equalsIgnoreCase("date")) {
						errorsMap = fieldService
								.addErrorToField(errorsMap, errorMessage, fieldTwo, "", bindToFields, transientVars);
					}
				}

			}

			// All collected errors go out in one exception; with an invalid license the transition
			// passes even when comparisons failed.
			if (toolsHelper.isLicenseIsValid() && toolsHelper.validationHasAnyError(errorsMap)) {
				throw new InvalidInputException(errorsMap);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Unable to find stringOne:" + stringOne + " || stringTwo:" + stringTwo + " || expression:" + expression);
			}
		}
	}

	/**
	 * Prepare date for comparison: drops seconds and milliseconds when time is
	 * included, otherwise drops the whole time of day.
	 */
	private Calendar getCalendarTypeWithComparison(Date date, boolean includeTime) {

		Calendar calendar = Calendar.getInstance(applicationProperties.getDefaultLocale());
		calendar.setTime(date);
		// Example: 14:37:52.300 becomes 14:37:00.000 with time included, or 00:00:00.000 of the
		// same day without it.
		if (includeTime) {
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

		}
		return calendar;
	}

	/**
	 * Generate dynamic error message for date
	 */
	private String generateErrorMessage(Field fieldTwo, String condition, String compareWith, String expression) {

		// Any condition other than the five listed operators, "!=" included, is described as "not
		// equal to".
		String comparison = "";
		if (condition.equalsIgnoreCase(">")) {
			comparison = "greater than";

		} else if (condition.equalsIgnoreCase(">=")) {
			comparison = "greater than or equal to";

		} else if (condition.equalsIgnoreCase("=")) {
			comparison = "equal to";

		} else if (condition.equalsIgnoreCase("<")) {
			comparison = "less than";

		} else if (condition.equalsIgnoreCase("<=")) {
			comparison = "less than or equal to";

		} else {
			comparison = "not equal to";
		}
		if (log.isDebugEnabled()) {
			log.debug("generateErrorMessage: condition:" + condition);
			log.debug("generateErrorMessage: compareWith:" + compareWith);
			log.debug("generateErrorMessage: expression:" + expression);
		}

		// Example: ">=" in date mode with fieldTwo named Due Date gives " must be greater than or
		// equal to Due Date"; in expression mode with "-1d" the text ends with " expression -1d".
		return " must be " + comparison + " "
				+ ((!compareWith.equalsIgnoreCase("date")) ? (" expression " + expression) : fieldTwo.getName());
	}

	private boolean compareDate(Calendar calendarOne, Calendar calendarTwo, String condition) {
		if (log.isDebugEnabled()) {
			log.debug("compareDate: condition:" + condition);
		}
		// compareTo orders the two instants. Each check below can only switch valid to true, so an
		// unrecognised condition always yields false. Example: a result of -1 passes with "<=" and
		// fails with ">=".
		int result = calendarOne.compareTo(calendarTwo);
		boolean valid = false;
		if ((condition.equalsIgnoreCase("=") || condition.equalsIgnoreCase(">=") || condition.equalsIgnoreCase("<=")) && result == 0) {
			valid = true;
		}


		if ((condition.equalsIgnoreCase("<=") || condition.equalsIgnoreCase("<")) && result < 0) {

			valid = true;

		}
		if ((condition.equalsIgnoreCase(">=") || condition.equalsIgnoreCase(">")) && result > 0) {
			valid = true;

		}
        if (condition.equalsIgnoreCase("!=")) {
            if(result != 0)
                valid = true;
        }

		return valid;
	}

	/**
	 * Resolves an expression relative to the current time: either "now" or a
	 * signed amount followed by a unit ("h", "d", "w", "m" or "y"), e.g. "-1d"
	 * or "+5w". Returns null if the expression cannot be parsed.
	 */
	private Date getExpressionDate(String expression) {
		Integer amt = 0;
		String unit = "";

		expression = expression.trim();
		if (log.isDebugEnabled()) {
			log.debug("getExpressionDate: expression:" + expression);
		}
		// Only the exact lowercase "now" matches, and it yields the current instant.
		if ("now".equals(expression))
			return new Date();

		// Check unit + sign and number
		try {
			// First determine the unit
			unit = expression.substring(expression.length() - 1);
			// Then parse the signed amount in front of the unit
			amt = Integer.parseInt(expression.substring(0, expression.length() - 1));
		} catch (Exception e) {
			// This catches both an empty expression (substring index -1) and a non-numeric amount
			// such as "d" or "xd". Integer.parseInt accepts a leading + or -, so "+5w" gives 5 and
			// "-1d" gives -1.
			return null;
		}

		// The offset is applied to the current time, so "-1d" means the same time of day one
		// calendar day earlier.
		Calendar cal = Calendar.getInstance();

		int calField;
		// Units are case-sensitive, so "D" or "M" fall through to null; "m" means months, not
		// minutes.
		if ("d".equals(unit))
			calField = Calendar.DAY_OF_YEAR;
		else if ("w".equals(unit))
			calField = Calendar.WEEK_OF_YEAR;
		else if ("m".equals(unit))
			calField = Calendar.MONTH;
		else if ("y".equals(unit))
			calField = Calendar.YEAR;
		else if ("h".equals(unit))
			calField = Calendar.HOUR_OF_DAY;
		else
			// no match on the unit suffix
			return null;

		// Calendar.add adjusts overflowing days; e.g. "-1m" applied on 31 March gives the last day
		// of February.
		cal.add(calField, amt);
		return cal.getTime();
	}
}
