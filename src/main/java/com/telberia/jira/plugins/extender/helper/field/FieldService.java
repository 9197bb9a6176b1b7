/*
 * Reads, writes, clears and restores Jira issue fields, and turns field keys into values for
 * message templates and arithmetic expressions. Field keys are system field ids, numeric custom
 * field ids or "customfield_N" ids, and may carry a ".property" suffix. getFieldValue resolves a
 * key to the raw value, getFieldValueAsString turns it into text, and getFieldValueForMessage and
 * getMathResult put that text into '#'-delimited strings. updateCustomField dispatches on the
 * custom field type and converts the input string through prepareValue, prepareValues and
 * getRightObject, which look up options, versions, users, groups, projects or labels. Further
 * methods build filtered field lists and attach validation errors to fields shown on the
 * transition screen.
 */
package com.telberia.jira.plugins.extender.helper.field;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.AssigneeSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.EnvironmentSystemField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.ImmutableCustomField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.mariuszgromada.math.mxparser.Expression;

import webwork.action.ActionContext;

/**
 * Registered by the plugin's Spring scanner as the component "fieldService" and exported as a
 * FieldService service. Apart from the logger, every field is an injected collaborator assigned
 * once in the constructor, so the class keeps no mutable state of its own.
 */
@ExportAsService(FieldService.class)
@Named("fieldService")
public class FieldService {
    private static final Logger log = Logger.getLogger(FieldService.class);

    /**
     * Plugin helper used for numeric checks and for looking up users, groups and projects by name,
     * key or id.
     */
    private final ToolsHelper toolsHelper;

    /**
     * Fallback parser in toDate for date strings that fit neither fixed pattern.
     */
    private final DatePickerConverter datePickerConverter;

    /**
     * Finds components by name in the issue's project when saveFieldValue sets components from
     * text.
     */
    private final ProjectComponentManager projectComponentManager;

    /**
     * Fallback parser in toDateTime when neither fixed date-time pattern matches.
     */
    private final DateTimeFormatter dateTimeFormatter;

    /**
     * Source of select, multi-select and cascading options in getOption, read from the field
     * configuration that applies to the issue.
     */
    private final OptionsManager optionsManager;

    /**
     * Supplies the issue's project versions when a version field value is given by name or id.
     */
    private final VersionManager versionManager;

    /**
     * Looks up priorities by id or by name in getPriority.
     */
    private final ConstantsManager constantsManager;

    private final ResolutionManager resolutionManager;

    /**
     * Creates labels that are missing when a label custom field is edited, and lets resetField
     * reload the issue's system labels.
     */
    private final LabelManager labelManager;

    /**
     * Resolves field ids to Field and CustomField objects and lists the orderable and navigable
     * fields for the field-list builders.
     */
    private final FieldManager fieldManager;

    @Inject
    public FieldService(ToolsHelper toolsHelper,
                        @JiraImport FieldManager fieldManager,
                        @JiraImport LabelManager labelManager,
                        @JiraImport VersionManager versionManager,
                        @JiraImport OptionsManager optionsManager,
                        @JiraImport DateTimeFormatter dateTimeFormatter,
                        @JiraImport DatePickerConverter datePickerConverter,
                        @JiraImport ConstantsManager constantsManager,
                        @JiraImport ResolutionManager resolutionManager,
                        @JiraImport ProjectComponentManager projectComponentManager) {
        this.toolsHelper = toolsHelper;
        this.fieldManager = fieldManager;
        this.datePickerConverter = datePickerConverter;
        this.dateTimeFormatter = dateTimeFormatter;
        this.optionsManager = optionsManager;
        this.versionManager = versionManager;
        this.labelManager = labelManager;
        this.resolutionManager = resolutionManager;
        this.constantsManager = constantsManager;
        this.projectComponentManager = projectComponentManager;
    }

    /**
     * Formats the number with Double.toString and reuses the string path, so 3 arrives as "3.0". A
     * number field parses it back to 3.0, and a text field stores the literal text "3.0".
     */
    public void updateCustomField(MutableIssue issue, CustomField customField, double selectedValue) {
        updateCustomField(issue, customField, Double.toString(selectedValue));
    }

    /**
     * Converts one string into the value object that the custom field's type expects and sets it
     * on the in-memory issue without saving it. Branches are tried from top to bottom, and the
     * first instanceof match wins. Multi-value types read the string as line-based edits against
     * the current value (see prepareValues). Single-value lookups yield null when nothing matches,
     * which clears the field. Exceptions from the number and date conversions are not caught here.
     */
    public void updateCustomField(MutableIssue issue, CustomField customField, String selectedValue) {
        CustomFieldType customFieldType = customField.getCustomFieldType();
        if (log.isDebugEnabled()) {
            log.debug(issue.getKey() + " - " + customField.getFieldName() + " - " + selectedValue + " "
                            + customFieldType.getClass().getName());
        }
        // Plain, rich-text and read-only text types take the string exactly as given.
        if (customFieldType instanceof RenderableTextCFType
                || customFieldType instanceof TextAreaCFType
                || customFieldType instanceof ReadOnlyCFType) {
            issue.setCustomFieldValue(customField, selectedValue);
        } else if (customFieldType instanceof URLCFType) {
            // The value is set only when isValidUrl accepts it. Any other input leaves the current
            // value untouched and raises no error.
            if (isValidUrl(selectedValue)) {
                issue.setCustomFieldValue(customField, selectedValue);
            }
        } else if (customFieldType instanceof NumberCFType) {
            issue.setCustomFieldValue(customField, toDouble(selectedValue));
        } else if (customFieldType instanceof DateCFType) {
            // toDate chooses a dash or slash pattern and falls back to the date picker format.
            issue.setCustomFieldValue(customField, toDate(selectedValue));
        } else if (customFieldType instanceof DateTimeCFType) {
            issue.setCustomFieldValue(customField, toDateTime(selectedValue));
        } else if (customFieldType instanceof MultiSelectCFType) {
            // The result starts from the options already set. "+Red" adds an option and "-Red"
            // removes one, instead of replacing the whole selection.
            issue.setCustomFieldValue(customField, prepareValues(issue, customField, selectedValue));
        } else if (customFieldType instanceof LabelsCFType) {
            // prepareValues returns an ArrayList of labels. Copying it into a HashSet gives the
            // Set the label field stores and drops any repeated label.
            Set<Label> labelSets = new HashSet<>((ArrayList<Label>) prepareValues(issue, customField, selectedValue));
            issue.setCustomFieldValue(customField, labelSets);
        } else if (customFieldType instanceof CascadingSelectCFType) {
            // getRightObject returns a map holding the parent option and, for "Parent::Child"
            // input, the child option as well. An unknown parent yields null.
            issue.setCustomFieldValue(customField, getRightObject(customField, issue, selectedValue));
        } else if (customFieldType instanceof SelectCFType) {
            // A single select takes the first option whose value (ignoring case) or id equals the
            // string.
            issue.setCustomFieldValue(customField, prepareValue(issue, customField, selectedValue));
        } else if (customFieldType instanceof UserCFType) {
            // The user is resolved by name through ToolsHelper.
            issue.setCustomFieldValue(customField, toolsHelper.getUserByName(selectedValue));
        } else if (customFieldType instanceof MultiUserCFType
                || customFieldType.getClass().getName().equals(
                "com.atlassian.servicedesk.internal.customfields.participants.ParticipantsCFType")) {
            // Multi-user fields, and the type recognised by comparing its class name as a string,
            // both take a list of users edited line by line.
            issue.setCustomFieldValue(customField, prepareValues(issue, customField, selectedValue));
        } else if (customFieldType instanceof MultiGroupCFType) {
            MultiGroupCFType multiGroupCFType = (MultiGroupCFType) customFieldType;
            // A group field is stored as a list either way. A multi-group field applies the line
            // edits, and a single one wraps the one looked-up group, so an unknown name gives a
            // list holding null.
            if (multiGroupCFType.isMultiple()) {
                issue.setCustomFieldValue(customField, prepareValues(issue, customField, selectedValue));
            } else {
                issue.setCustomFieldValue(customField, Collections.singletonList(
                                prepareValue(issue, customField, selectedValue)));
            }
        } else if (customFieldType instanceof ProjectCFType) {
            // The project is looked up by key first, then by id.
            issue.setCustomFieldValue(customField, getRightObject(customField, issue, selectedValue));
        } else if (customFieldType instanceof VersionCFType) {
            VersionCFType versionCFType = (VersionCFType) customFieldType;
            // Same list handling as groups. Multiple version fields apply line edits, and single
            // ones get a one-element list from prepareValue.
            if (versionCFType.isMultiple()) {
                issue.setCustomFieldValue(customField, prepareValues(issue, customField, selectedValue));
            } else {
                issue.setCustomFieldValue(customField,
                                Collections.singletonList(prepareValue(issue, customField, selectedValue)));
            }
        } else {
            // Any other type gets the raw string. If the field rejects it, the exception is
            // swallowed and logged only at debug level, so the caller sees no failure.
            try {
                issue.setCustomFieldValue(customField, selectedValue);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable set value:" + selectedValue + " to custom field:"
                                    + customField.getId() + " error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Field data manipulation
     */
    public String getFieldValueAsString(String fieldKey, Issue issue, Map transientVars) {
        // Casts to MutableIssue and delegates, so an issue that is not mutable throws
        // ClassCastException.
        return getFieldValueAsString(fieldKey, (MutableIssue) issue, transientVars);
    }

    /**
     * Returns the field value as display text, or "" for null or empty values. A "key.property"
     * form (see hasSubField) returns that property of the user when the key is the reporter, the
     * assignee, or a single or multi-user custom field. Every other key returns the value's
     * toString.
     */
    public String getFieldValueAsString(String fieldKey, MutableIssue issue, Map transientVars) {
        // Lower-casing turns "reporter.displayName" into "reporter.displayname".
        // getApplicationUserData compares ignoring case, so the property still matches.
        fieldKey = fieldKey.toLowerCase();
        Object fieldValue = getFieldValue(fieldKey, issue, transientVars);
        // An empty collection prints as "[]" and is treated like null, so an issue with no labels,
        // components or versions gives "".
        if (fieldValue != null && !fieldValue.toString().equals("[]")) {
            if (log.isDebugEnabled()) {
                log.debug("fieldKey:" + fieldKey + " - fieldValue:" + fieldValue);
            }
            if (hasSubField(fieldKey)) {
                // For "assignee.emailAddress" the parts are "assignee" and "emailaddress".
                String[] fieldKeys = fieldKey.split("\\.");
                if (fieldKeys[0].startsWith("reporter") || fieldKeys[0].startsWith("assignee")) {
                    return getApplicationUserData((ApplicationUser) fieldValue, fieldKeys[1]);
                } else if (toolsHelper.isNumeric(fieldKeys[0])) {
                    // A numeric head such as "10100" becomes "customfield_10100", so the field can
                    // be fetched and its type inspected.
                    CustomField customField = fieldManager.getCustomField(getCustomFieldKey(fieldKeys[0]));
                    if (customField.getCustomFieldType() instanceof UserCFType) {
                        if (log.isDebugEnabled()) {
                            log.debug("dataType:UserCFType");
                        }
                        return getApplicationUserData((ApplicationUser) fieldValue, fieldKeys[1]);
                    } else if (customField.getCustomFieldType() instanceof MultiUserCFType) {
                        if (log.isDebugEnabled()) {
                            log.debug("dataType:MultiUserCFType");
                        }
                        // Joins the chosen property of each user with ", ". Users u1 and u2 with
                        // property "name" give "u1, u2".
                        String returnString = "";
                        for (ApplicationUser appUser : (List<ApplicationUser>) fieldValue) {
                            if (!returnString.equals("")) {
                                returnString += ", ";
                            }
                            returnString += getApplicationUserData(appUser, fieldKeys[1]);
                        }
                        return returnString;
                    }
                }
            }
            // Keys without a user property, and properties on non-user fields, fall back to the
            // toString of the whole value. For example, "summary.text" returns the summary,
            // because getFieldValue strips the suffix.
            return fieldValue.toString();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("fieldKey:" + fieldKey + " - fieldValue:null or empty");
            }
            return "";
        }
    }

    /**
     * Maps the property names "name", "displayName" and "emailAddress", compared ignoring case, to
     * the user's getters. Any other name gives "".
     */
    public String getApplicationUserData(ApplicationUser appUser, String dataType) {
        if (log.isDebugEnabled()) {
            log.debug("dataType:" + dataType);
        }
        if (dataType.equalsIgnoreCase("name")) {
            return appUser.getName();
        } else if (dataType.equalsIgnoreCase("displayName")) {
            return appUser.getDisplayName();
        } else if (dataType.equalsIgnoreCase("emailAddress")) {
            return appUser.getEmailAddress();
        } else {
            return "";
        }
    }

    /**
     * Accepts both forms of custom field id. "10100" becomes "customfield_10100", and an id that
     * already starts with "customfield" is returned unchanged.
     */
    private String getCustomFieldKey(String fieldId) {
        return fieldId.startsWith("customfield") ? fieldId : "customfield_" + fieldId;
    }

    /**
     * Resolves a field key to the raw value on the issue, or to null for an unknown key. Checks
     * run in a fixed order: the two transition pseudo-keys, then the fixed dotted issue and
     * project keys, then the generic path. The generic path strips a ".property" suffix, tries a
     * custom field and finally matches system field ids. Return types differ by key (String, Long,
     * ApplicationUser, collections, Timestamp), so text callers use getFieldValueAsString.
     */
    public Object getFieldValue(String fieldKey, MutableIssue issue, Map transientVars) {
        if (log.isDebugEnabled()) {
            log.debug("fieldKey:" + fieldKey);
            log.debug("transientVars:" + transientVars);
        }
        fieldKey = fieldKey.toLowerCase();
        if (fieldKey.equalsIgnoreCase("issuelinks_transition")) {
            // Linked issues chosen on the transition screen are read from the "issuelinks-issues"
            // parameter of the current web request. They are returned as text like "[KEY-1,
            // KEY-2]", or as "" when there is no active request.
            HttpServletRequest httpServletRequest = ActionContext.getRequest();
            if (httpServletRequest != null) {
                Map<String, String[]> map = httpServletRequest.getParameterMap();
                String[] linkedIssues = map.get("issuelinks-issues");
                if (linkedIssues != null && !linkedIssues.toString().equals("") && linkedIssues.length > 0) {
                    return Arrays.toString(linkedIssues);
                }
            }
            return "";
        } else if (fieldKey.equalsIgnoreCase("attachment_transition")) {
            // Attachments added during this transition are the new value of the modified
            // "attachment" field. Their list is returned as text, or "" when nothing was added.
            ModifiedValue modifiedValue = (ModifiedValue) issue.getModifiedFields().get("attachment");
            if (modifiedValue != null && modifiedValue.getNewValue() != null) {
                ArrayList<Object> files = (ArrayList<Object>) modifiedValue.getNewValue();
                if (!files.isEmpty()) {
                    return files.toString();
                }
            }
            return "";
        } else if (fieldKey.equalsIgnoreCase("issue.key")) {
            return issue.getKey();
        } else if (fieldKey.equalsIgnoreCase("issue.id")) {
            // Concatenating with "" turns the Long id into a String. project.id below stays a
            // Long.
            return issue.getId() + "";
        } else if (fieldKey.equalsIgnoreCase("project.key")) {
            return issue.getProjectObject().getKey();
        } else if (fieldKey.equalsIgnoreCase("project.name")) {
            return issue.getProjectObject().getName();
        } else if (fieldKey.equalsIgnoreCase("project.id")) {
            return issue.getProjectObject().getId();
        } else {
            // "reporter.name" becomes "reporter" and "10100.name" becomes "10100" before the
            // lookups below.
            if (hasSubField(fieldKey)) {
                fieldKey = fieldKey.split("\\.")[0];
            }
            // Numeric and customfield_ ids that fieldManager recognises are read as custom field
            // values.
            if (isCustomField(fieldKey)) {
                fieldKey = getCustomFieldKey(fieldKey);
                log.debug("customField fieldKey:" + fieldKey);
                return issue.getCustomFieldValue(fieldManager.getCustomField(fieldKey));
            } else {
                if (fieldKey.equals("comment")) {
                    if (log.isDebugEnabled()) {
                        log.debug("comment:" + transientVars.get("comment"));
                    }
                    // The comment comes from the workflow's transientVars under "comment", not
                    // from the issue. transientVars must not be null for this key.
                    return transientVars.get("comment");
                } else if (fieldKey.equals("components")) {
                    return issue.getComponents();
                } else if (fieldKey.equals("description")) {
                    return issue.getDescription();
                } else if (fieldKey.startsWith("reporter")) {
                    return issue.getReporter();
                } else if (fieldKey.equals("fixversions")) {
                    return issue.getFixVersions();
                } else if (fieldKey.equals("resolution")) {
                    return issue.getResolution();
                } else if (fieldKey.equals("labels")) {
                    return issue.getLabels();
                } else if (fieldKey.equals("environment")) {
                    return issue.getEnvironment();
                } else if (fieldKey.equals("versions")) {
                    return issue.getAffectedVersions();
                } else if (fieldKey.startsWith("assignee")) {
                    return issue.getAssignee();
                } else if (fieldKey.equals("summary")) {
                    return issue.getSummary();
                } else if (fieldKey.equals("priority")) {
                    return issue.getPriority();
                } else if (fieldKey.equals("security")) {
                    return issue.getSecurityLevelId();
                } else if (fieldKey.equals("duedate")) {
                    return issue.getDueDate();
                } else if (fieldKey.equals("timespent")) {
                    return issue.getTimeSpent();
                } else if (fieldKey.equals("resolutiondate")) {
                    return issue.getResolutionDate();
                } else if (fieldKey.equals("watches")) {
                    return issue.getWatches();
                } else if (fieldKey.equals("timeestimate")) {
                    return issue.getEstimate();
                } else if (fieldKey.equals("timeoriginalestimate")) {
                    return issue.getOriginalEstimate();
                } else {
                    // Unknown keys yield null, which getFieldValueAsString renders as "".
                    return null;
                }
            }
        }
    }

    /**
     * Returns the Field for an id, accepting numeric custom field ids, or null when the id is
     * unknown. The two transition pseudo-keys get stub Field objects with a fixed id and display
     * name. The manager lookup runs first, and its result is ignored for those keys.
     */
    public Field getFieldById(String fieldKey) {
        if (isCustomField(fieldKey)) {
            fieldKey = getCustomFieldKey(fieldKey);
        }
        if (log.isDebugEnabled()) {
            log.debug("fieldKey: " + fieldKey);
        }
        Field field = fieldManager.getField(fieldKey);
        if (fieldKey.equalsIgnoreCase("issuelinks_transition")) {
            // Stub with a fixed id and name. getNameKey returns null, and compareTo treats every
            // field as equal.
            return new Field() {
                @Override
                public String getId() {
                    return "issuelinks_transition";
                }

                public String getNameKey() {
                    return null;
                }

                @Override
                public String getName() {
                    return "Transition Linked Issues";
                }

                public int compareTo(Object o) {
                    return 0;
                }
            };
        } else if (fieldKey.equalsIgnoreCase("attachment_transition")) {
            return new Field() {
                @Override
                public String getId() {
                    return "attachment_transition";
                }

                public String getNameKey() {
                    return null;
                }

                @Override
                public String getName() {
                    return "Transition Attachment";
                }

                public int compareTo(Object o) {
                    return 0;
                }
            };
        } else if (field != null) {
            return field;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Unable to get field NULL: " + fieldKey);
            }
            return null;
        }
    }

    /**
     * True only when the key looks like a custom field id (numeric, or starting with
     * "customfield") and fieldManager confirms the normalised id exists. "10100" is checked as
     * "customfield_10100". A system id such as "summary" fails the first test, so fieldManager is
     * not consulted for it.
     */
    public boolean isCustomField(String fieldKey) {
        if ((toolsHelper.isNumeric(fieldKey) || fieldKey.startsWith("customfield"))
                && fieldManager.isCustomFieldId(getCustomFieldKey(fieldKey))) {
            if (log.isDebugEnabled()) {
                log.debug("isCustomField: true");
            }
            return true;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("isCustomField: false");
            }
            return false;
        }
    }

    /**
     * Type test used by the field-list filters before they cast to CustomField.
     */
    public boolean isCustomField(Field field) {
        return field instanceof CustomField;
    }

    /**
     * Builds display text. The id is trimmed and normalised, and a missing field yields a quoted
     * placeholder rather than null.
     */
    public String getCustomFieldName(String customFieldId) {
        String fieldId = customFieldId.trim();
        CustomField customField = fieldManager.getCustomField(getCustomFieldKey(fieldId));
        if (customField != null) {
            return customField.getFieldName();
        } else {
            return "'Custom Field does not exist'";
        }
    }

    /**
     * Only system fields are named here; custom field ids and unknown ids both give the
     * placeholder. getTranslatedErrorMessage and getMathExpressionForViewWithFieldsName route
     * numeric ids to getCustomFieldName instead.
     */
    public String getFieldName(String fieldId) {
        Field field = fieldManager.getField(fieldId);
        if (field != null && !fieldManager.isCustomField(field)) {
            return field.getName();
        } else {
            return "'Selected field does not exist'";
        }
    }

    /**
     * Clears one system field on the in-memory issue, matching keys ignoring case. Keys not listed
     * here, including custom field ids, are ignored. Components get an empty list, and every other
     * field is set to null.
     */
    public void clearField(String fieldKey, MutableIssue issue) {
        if (fieldKey.equalsIgnoreCase("components")) {
            List<ProjectComponent> emptyList = new ArrayList<ProjectComponent>();
            issue.setComponent(emptyList);
        } else if (fieldKey.equalsIgnoreCase("description")) {
            issue.setDescription(null);
        } else if (fieldKey.equalsIgnoreCase("reporter")) {
            issue.setReporter(null);
        } else if (fieldKey.equalsIgnoreCase("fixVersions")) {
            issue.setFixVersions(null);
        } else if (fieldKey.equalsIgnoreCase("resolution")) {
            issue.setResolution(null);
        } else if (fieldKey.equalsIgnoreCase("labels")) {
            issue.setLabels(null);
        } else if (fieldKey.equalsIgnoreCase("environment")) {
            issue.setEnvironment(null);
        } else if (fieldKey.equalsIgnoreCase("security")) {
            issue.setSecurityLevelId(null);
        } else if (fieldKey.equalsIgnoreCase("versions")) {
            issue.setAffectedVersions(null);
        } else if (fieldKey.equalsIgnoreCase("duedate")) {
            issue.setDueDate(null);
        } else if (fieldKey.equalsIgnoreCase("assignee")) {
            issue.setAssignee(null);
        } else if (fieldKey.equalsIgnoreCase("timespent")) {
            issue.setTimeSpent(null);
        } else if (fieldKey.equalsIgnoreCase("timeoriginalestimate")) {
            issue.setOriginalEstimate(null);
        } else if (fieldKey.equalsIgnoreCase("resolutiondate")) {
            issue.setResolutionDate(null);
        } else if (fieldKey.equalsIgnoreCase("watches")) {
            issue.setWatches(null);
        } else if (fieldKey.equalsIgnoreCase("timeestimate")) {
            issue.setEstimate(null);
        } else if (fieldKey.equalsIgnoreCase("summary")) {
            issue.setSummary(null);
        } else if (fieldKey.equalsIgnoreCase("priority")) {
            issue.setPriority(null);
        }
    }

    /**
     * Writes a value to one system field, matching keys ignoring case. Description, environment
     * and summary take value.toString(). Reporter, assignee, resolution, priority and components
     * are looked up from text. Version, label, security, time and date fields expect the value
     * already in its final type (Collection, Set, Long, Timestamp). A wrong type throws
     * ClassCastException, which is caught and logged at debug level, leaving the field unchanged.
     * A null value changes nothing; clearField empties a field.
     */
    public void saveFieldValue(String fieldKey, MutableIssue issue, Object value) {
        if (value != null) {
            try {
                if (fieldKey.equalsIgnoreCase("components")) {
                    // Takes a comma-separated list of component names from the issue's project.
                    // Names that are not found are dropped.
                    issue.setComponent(getComponents(issue, value));
                } else if (fieldKey.equalsIgnoreCase("description")) {
                    issue.setDescription(value.toString());
                } else if (fieldKey.equalsIgnoreCase("reporter")) {
                    issue.setReporter(toolsHelper.getUserByName(value.toString()));
                } else if (fieldKey.equalsIgnoreCase("fixVersions")) {
                    issue.setFixVersions((Collection<Version>) value);
                } else if (fieldKey.equalsIgnoreCase("resolution")) {
                    issue.setResolution(getResolution(value.toString()));
                } else if (fieldKey.equalsIgnoreCase("labels")) {
                    issue.setLabels((Set<Label>) value);
                } else if (fieldKey.equalsIgnoreCase("environment")) {
                    issue.setEnvironment(value.toString());
                } else if (fieldKey.equalsIgnoreCase("security")) {
                    issue.setSecurityLevelId((Long) value);
                } else if (fieldKey.equalsIgnoreCase("versions")) {
                    issue.setAffectedVersions((Collection<Version>) value);
                } else if (fieldKey.equalsIgnoreCase("duedate")) {
                    issue.setDueDate((Timestamp) value);
                } else if (fieldKey.equalsIgnoreCase("assignee")) {
                    issue.setAssignee(toolsHelper.getUserByName(value.toString()));
                } else if (fieldKey.equalsIgnoreCase("timespent")) {
                    issue.setTimeSpent((Long) value);
                } else if (fieldKey.equalsIgnoreCase("timeoriginalestimate")) {
                    issue.setOriginalEstimate((Long) value);
                } else if (fieldKey.equalsIgnoreCase("resolutiondate")) {
                    issue.setResolutionDate((Timestamp) value);
                } else if (fieldKey.equalsIgnoreCase("watches")) {
                    issue.setWatches((Long) value);
                } else if (fieldKey.equalsIgnoreCase("timeestimate")) {
                    issue.setEstimate((Long) value);
                } else if (fieldKey.equalsIgnoreCase("summary")) {
                    issue.setSummary(value.toString());
                } else if (fieldKey.equalsIgnoreCase("priority")) {
                    // Priority is matched by id, or by translated or plain name ignoring case. No
                    // match sets null.
                    issue.setPriority(getPriority(value.toString()));
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable set value:" + value.toString() + " to field:" + fieldKey + " error:"
                                    + e.getMessage());
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Unable set value:NULL to field:" + fieldKey);
            }
        }
    }

    /**
     * Replaces #key# placeholders in a message with field values. The text is split on '#'. Each
     * piece that is numeric, letters only, or a key.property pair is looked up through
     * getFieldValueAsString, and other pieces are copied. "Issue #summary# by
     * #reporter.displayName#" splits into "Issue ", "summary", " by " and "reporter.displayName",
     * and the summary and the reporter's display name take the place of the keys. A letters-only
     * word between two placeholders is also treated as a key, and unknown keys become "".
     */
    public String getFieldValueForMessage(String message, MutableIssue issue, Map transientVars) {
        if (message.contains("# ")) {
            // A '#' followed by a space is literal text. It is masked before splitting and
            // restored at the end, so "Step # 2" comes back unchanged.
            message = message.replaceAll("# ", "@@HASH@@ ");
        }
        String[] messageStringTable = message.split("#");
        String newMessage = "";
        // A message without '#' splits into one piece and is returned as it is.
        if (messageStringTable.length > 1) {
            for (int i = 0; i < messageStringTable.length; i++) {
                String messageString = messageStringTable[i];
                if (toolsHelper.isNumeric(messageString) || messageStringTable[i].matches("[a-zA-Z]+")
                                || hasSubField(messageStringTable[i])) {
                    newMessage += getFieldValueAsString(messageString, issue, transientVars);
                } else {
                    newMessage += messageStringTable[i];
                }
            }
            message = newMessage;
        }
        if (message.contains("@@HASH@@ ")) {
            message = message.replaceAll("@@HASH@@ ", "# ");
        }
        return message;
    }

    /**
     * True for exactly two dot-separated parts where the second is letters only and the first is
     * letters only or numeric. "reporter.name", "10100.name" and "issue.key" qualify;
     * "customfield_10100.name", "a.b.c" and "reporter." do not.
     */
    private boolean hasSubField(String s) {
        String[] splitField = s.split("\\.");
        if (splitField.length == 2) {
            if (splitField[0].matches("[a-zA-Z]+") && splitField[1].matches("[a-zA-Z]+")) {
                return true;
            } else if (toolsHelper.isNumeric(splitField[0]) && splitField[1].matches("[a-zA-Z]+")) {
                return true;
            }
        }
        return false;
    }

    public String getTranslatedErrorMessage(String errorMessage) {
        String[] messageStringTable = errorMessage.split("@");
        String newMessage = "";
        if (messageStringTable.length > 1) {
            for (int i = 0; i < messageStringTable.length; i++) {
                String messageString = messageStringTable[i];
                if (toolsHelper.isNumeric(messageString)) {
                    newMessage += getCustomFieldName(messageString);
                } else if (messageStringTable[i].matches("[a-zA-Z]+")) {
                    newMessage += getFieldName(messageString);
                } else {
                    newMessage += messageStringTable[i];
                }
            }
            return newMessage;
        }
        return errorMessage;
    }

    /**
     * Adds one error to the workflow's InvalidInputException and returns the same object. The text
     * is the trimmed custom message with field ids translated. If there is none, it is the field's
     * name followed by the default message, or the default message alone. When binding is
     * requested and a field is given, the error is attached to the field if the transition shows
     * it; otherwise it becomes a general error.
     */
    public InvalidInputException addErrorToField(InvalidInputException errorsMap,
                                                 String defaultErrorMessage, Field field,
                                                 String validationMessage, String bindToFields,
                                                 Map transientVars) {
        String errorMessage = null;
        if (validationMessage != null && !validationMessage.trim().equals("")) {
            errorMessage = getTranslatedErrorMessage(validationMessage.trim());
        } else if (field != null) {
            errorMessage = field.getName() + defaultErrorMessage;
        } else {
            errorMessage = defaultErrorMessage;
        }
        // Binding needs transientVars to hold the workflow descriptor under "descriptor" and an
        // Integer under "actionId". A missing actionId fails on unboxing.
        if (bindToFields != null && !bindToFields.equalsIgnoreCase("no") && field != null) {
            boolean fieldOnScreen = false;
            FieldScreenManager fieldScreenManager = ComponentAccessor.getFieldScreenManager();
            WorkflowDescriptor workflowDescriptor = (WorkflowDescriptor) transientVars.get("descriptor");
            int actionId = (Integer) transientVars.get("actionId");
            // Action id 1 binds the error to the field without consulting any screen.
            if (actionId == 1) {
                errorsMap.addError(field.getId(), errorMessage);
                fieldOnScreen = true;
            }
            ActionDescriptor ad = workflowDescriptor.getAction(actionId);
            // The transition's screen comes from the action's "jira.fieldscreen.id" meta
            // attribute. Without that attribute, only the action id 1 rule can bind the error.
            if (ad.getMetaAttributes().containsKey("jira.fieldscreen.id")) {
                String fieldScreenId = (String) ad.getMetaAttributes().get("jira.fieldscreen.id");
                if (!StringUtils.isEmpty(fieldScreenId)) {
                    FieldScreen fieldScreen = fieldScreenManager.getFieldScreen(Long.parseLong(fieldScreenId));
                    // Comment errors bind whenever the transition has a screen. Time-logged errors
                    // bind when the screen holds the worklog field, and any field binds when the
                    // screen contains its id. These checks are independent, so more than one may
                    // add the error for the same field id.
                    if (fieldScreen != null && field.getId().equals("comment")) {
                        errorsMap.addError(field.getId(), errorMessage);
                        fieldOnScreen = true;
                    }
                    if (fieldScreen != null && field.getId().equals("worklog_timeLogged")
                                    && fieldScreen.containsField("worklog")) {
                        errorsMap.addError(field.getId(), errorMessage);
                        fieldOnScreen = true;
                    }
                    if (fieldScreen != null && fieldScreen.containsField(field.getId())) {
                        errorsMap.addError(field.getId(), errorMessage);
                        fieldOnScreen = true;
                    }
                }
            }
            // If no rule bound the error, it goes to the general list so it is still reported.
            if (!fieldOnScreen) {
                errorsMap.addError(errorMessage);
            }
        } else {
            errorsMap.addError(errorMessage);
        }
        if (log.isDebugEnabled()) {
            log.debug("errorsMap:" + errorsMap);
        }
        return errorsMap;
    }

    /**
     * Lists navigable custom fields of the multi-group type. If fieldManager cannot load the
     * fields, the failure is logged at debug level and an empty list is returned.
     */
    public List<Field> getGroupPickerFields() {
        List<Field> allFields = new ArrayList<>();
        try {
            for (Field field : fieldManager.getAllAvailableNavigableFields()) {
                if (field instanceof ImmutableCustomField) {
                    CustomFieldType customFieldType = ((ImmutableCustomField) field).getCustomFieldType();
                    if (customFieldType instanceof MultiGroupCFType) {
                        allFields.add(field);
                    }
                }
            }
        } catch (FieldException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to load fields", e);
            }
        }
        return allFields;
    }

    /**
     * Collects free-text fields: rich-text and text-area custom fields, plus the description and
     * environment system fields.
     */
    public List<Field> getTextFields() {
        List<Field> allFields = new ArrayList<>();
        try {
            for (Field field : fieldManager.getAllAvailableNavigableFields()) {
                if (field instanceof ImmutableCustomField) {
                    CustomFieldType customFieldType = ((ImmutableCustomField) field).getCustomFieldType();
                    if (customFieldType instanceof RenderableTextCFType
                                    || customFieldType instanceof TextAreaCFType) {
                        allFields.add(field);
                    }
                } else if (field instanceof DescriptionSystemField || field instanceof EnvironmentSystemField) {
                    allFields.add(field);
                }
            }
        } catch (FieldException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to load fields", e);
            }
        }
        return allFields;
    }

    /**
     * True only for the single-user picker type; multi-user fields return false.
     */
    public boolean isSingleUserPicker(CustomField customField) {
        return (customField.getCustomFieldType() instanceof UserCFType);
    }

    /**
     * The four is...Field checks here accept only custom fields. Each compares the field's type
     * key, ignoring case, with one fixed key.
     */
    public boolean isCustomerRequestTypeField(OrderableField field) {
        if (isCustomField(field)) {
            CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
            if (customFieldType.getKey().equalsIgnoreCase("com.atlassian.servicedesk:vp-origin")) {
                return true;
            }
        }
        return false;
    }

    public boolean isSlaField(OrderableField field) {
        if (isCustomField(field)) {
            CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
            if (customFieldType.getKey().equalsIgnoreCase("com.atlassian.servicedesk:sd-sla-field")) {
                return true;
            }
        }
        return false;
    }

    public boolean isParticipantsField(OrderableField field) {
        if (isCustomField(field)) {
            CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
            if (customFieldType.getKey().equalsIgnoreCase("com.atlassian.servicedesk:sd-request-participants")) {
                return true;
            }
        }
        return false;
    }

    public boolean isOrganizationsField(OrderableField field) {
        if (isCustomField(field)) {
            CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
            if (customFieldType.getKey().equalsIgnoreCase("com.atlassian.servicedesk:sd-customer-organizations")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the assignee and reporter system fields plus single and multi-user picker custom
     * fields. A load failure gives an empty list.
     */
    public List<Field> getUserPickerFields() {
        List<Field> allFields = new ArrayList<>();
        try {
            for (Field field : fieldManager.getAllAvailableNavigableFields()) {
                if (field instanceof AssigneeSystemField || field instanceof ReporterSystemField) {
                    allFields.add(field);
                } else if (field instanceof ImmutableCustomField) {
                    CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
                    if (customFieldType instanceof UserCFType || customFieldType instanceof MultiUserCFType) {
                        allFields.add(field);
                    }
                }
            }
        } catch (FieldException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to load fields", e);
            }
        }
        return allFields;
    }

    /**
     * Filters getAllFields() by the same type key that isSlaField compares, so fields excluded by
     * getUnselectedFields never appear.
     */
    public List<Field> getAllSlaFields() {
        List<Field> allFields = getAllFields();
        List<Field> slaFields = new ArrayList<>();
        for (Field field : allFields) {
            if (log.isDebugEnabled()) {
                log.debug("field:" + field + " :: " + field.getClass().toString());
            }
            if (isCustomField(field)) {
                CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
                if (log.isDebugEnabled()) {
                    log.debug("customField:" + field + " :: " + customFieldType.getKey().toLowerCase());
                }
                if (customFieldType.getKey().equalsIgnoreCase("com.atlassian.servicedesk:sd-sla-field")) {
                    slaFields.add(field);
                }
            }
        }
        return slaFields;
    }

    /**
     * Returns the first field, in getAllFields order, whose custom field type key matches the key
     * below, or null when none does.
     */
    public CustomField getEpicLinkTypeField() {
        for (Field field : getAllFields()) {
            if (log.isDebugEnabled()) {
                log.debug("field:" + field + " :: " + field.getClass().toString());
            }
            if (isCustomField(field)) {
                CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
                if (log.isDebugEnabled()) {
                    log.debug("customField:" + field + " :: " + customFieldType.getKey().toLowerCase());
                }
                if (customFieldType.getKey().equalsIgnoreCase("com.pyxis.greenhopper.jira:gh-epic-link")) {
                    return (CustomField) field;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getEpicLinkTypeField, using the key that isCustomerRequestTypeField compares.
     */
    public CustomField getRequestTypeField() {
        for (Field field : getAllFields()) {
            if (log.isDebugEnabled()) {
                log.debug("field:" + field + " :: " + field.getClass().toString());
            }
            if (isCustomField(field)) {
                CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
                if (log.isDebugEnabled()) {
                    log.debug("customField:" + field + " :: " + customFieldType.getKey().toLowerCase());
                }
                if (customFieldType.getKey().equalsIgnoreCase("com.atlassian.servicedesk:vp-origin")) {
                    return (CustomField) field;
                }
            }
        }
        return null;
    }

    /**
     * Returns date and date-time custom fields from the category's field list. The due date,
     * created, updated and resolution date system fields are appended every time, even though
     * created and updated are among the ids that getUnselectedFields excludes.
     */
    public List<Field> getAllDateFields(String fieldCategory) {
        List<Field> allFields = getAllFields(fieldCategory);
        List<Field> dateFields = new ArrayList<>();
        for (Field field : allFields) {
            if (log.isDebugEnabled()) {
                log.debug("field:" + field + " :: " + field.getClass().toString());
            }
            if (isCustomField(field)) {
                CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
                if (customFieldType instanceof DateCFType
                                || customFieldType instanceof DateTimeCFType) {
                    dateFields.add(field);
                }
            }
        }
        dateFields.addAll(Arrays.asList(fieldManager.getField("duedate"), fieldManager.getField("created"),
                        fieldManager.getField("updated"), fieldManager.getField("resolutiondate")));
        return dateFields;
    }

    /**
     * Uses the default category, which excludes every id listed in getUnselectedFields.
     */
    public List<Field> getAllFields() {
        return getAllFields("");
    }

    /**
     * Builds the selectable field list. Orderable fields come first, then navigable fields not yet
     * present (except read-only custom fields). The fields getUnselectedFields names for the
     * category are then removed.
     */
    public List<Field> getAllFields(String fieldCategory) {
        List<Field> allFields = new ArrayList<>(fieldManager.getOrderableFields());
        allFields = addAllAvailableNavigableFields(allFields);
        allFields.removeAll(getUnselectedFields(fieldCategory));
        return allFields;
    }

    /**
     * Appends to the given list and returns that same list. The contains check stops fields that
     * are both orderable and navigable from appearing twice.
     */
    private List<Field> addAllAvailableNavigableFields(List<Field> fields) {
        try {
            for (Field field : fieldManager.getAllAvailableNavigableFields()) {
                if (fields.contains(field)) {
                    continue;
                }
                // The custom field check must come first, because isReadOnlyCustomField casts to
                // CustomField.
                if (isCustomField(field) && isReadOnlyCustomField(field)) {
                    continue;
                }
                fields.add(field);
            }
        } catch (FieldException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to load fields", e);
            }
        }
        return fields;
    }

    private boolean isReadOnlyCustomField(Field field) {
        return (((CustomField) field).getCustomFieldType() instanceof ReadOnlyCFType);
    }

    /**
     * Casts to MutableIssue, so an issue that is not mutable throws ClassCastException.
     */
    public void resetField(String fieldKey, Issue issue, Object oldValue) {
        resetField(fieldKey, (MutableIssue) issue, oldValue);
    }

    /**
     * Restores one system field to a previously captured value, matching keys ignoring case.
     * oldValue must already have the field's type. Labels ignore oldValue and are reloaded from
     * labelManager for the issue id. Unknown keys do nothing.
     */
    public void resetField(String fieldKey, MutableIssue issue, Object oldValue) {
        if (fieldKey.equalsIgnoreCase("components")) {
            issue.setComponent((Collection<ProjectComponent>) oldValue);
        } else if (fieldKey.equalsIgnoreCase("description")) {
            issue.setDescription((String) oldValue);
        } else if (fieldKey.equalsIgnoreCase("reporter")) {
            issue.setReporter((ApplicationUser) oldValue);
        } else if (fieldKey.equalsIgnoreCase("fixVersions")) {
            issue.setFixVersions((Collection<Version>) oldValue);
        } else if (fieldKey.equalsIgnoreCase("resolution")) {
            issue.setResolution((Resolution) oldValue);
        } else if (fieldKey.equalsIgnoreCase("labels")) {
            issue.setLabels(labelManager.getLabels(issue.getId()));
        } else if (fieldKey.equalsIgnoreCase("environment")) {
            issue.setEnvironment((String) oldValue);
        } else if (fieldKey.equalsIgnoreCase("security")) {
            issue.setSecurityLevelId((Long) oldValue);
        } else if (fieldKey.equalsIgnoreCase("versions")) {
            issue.setAffectedVersions((Collection<Version>) oldValue);
        } else if (fieldKey.equalsIgnoreCase("duedate")) {
            issue.setDueDate((Timestamp) oldValue);
        } else if (fieldKey.equalsIgnoreCase("assignee")) {
            issue.setAssignee((ApplicationUser) oldValue);
        } else if (fieldKey.equalsIgnoreCase("timespent")) {
            issue.setTimeSpent((Long) oldValue);
        } else if (fieldKey.equalsIgnoreCase("timeoriginalestimate")) {
            issue.setOriginalEstimate((Long) oldValue);
        } else if (fieldKey.equalsIgnoreCase("resolutiondate")) {
            issue.setResolutionDate((Timestamp) oldValue);
        } else if (fieldKey.equalsIgnoreCase("watches")) {
            issue.setWatches((Long) oldValue);
        } else if (fieldKey.equalsIgnoreCase("timeestimate")) {
            issue.setEstimate((Long) oldValue);
        } else if (fieldKey.equalsIgnoreCase("summary")) {
            issue.setSummary((String) oldValue);
        } else if (fieldKey.equalsIgnoreCase("priority")) {
            issue.setPriority((Priority) oldValue);
        }
    }

    /**
     * Lists the field ids hidden from field selection lists. For the "validators-fieldRequired"
     * category, attachment, comment and issuelinks are taken off this list, so getAllFields keeps
     * them for that category.
     */
    private List<Field> getUnselectedFields(String fieldCategory) {
        String[] fieldList = {"aggregateprogress", "aggregatetimeoriginalestimate", "aggregatetimespent",
                "attachment", "comment", "created", "issuekey", "issuetype", "lastViewed", "progress", "project",
                "status", "subtasks", "thumbnail", "timetracking", "votes", "worklog", "workratio",
                "aggregatetimeestimate", "creator", "issuelinks", "updated"};
        if (fieldCategory.equalsIgnoreCase("validators-fieldRequired")) {
            List<String> list = new ArrayList<String>(Arrays.asList(fieldList));
            list.remove("attachment");
            list.remove("comment");
            list.remove("issuelinks");
            fieldList = list.toArray(new String[0]);
        }
        return getUnselectedFieldList(fieldList);
    }

    /**
     * Resolves each id through fieldManager, one entry per id, including whatever the manager
     * returns for ids it does not know.
     */
    private List<Field> getUnselectedFieldList(String[] names) {
        List<Field> result = new ArrayList<>(names.length);
        for (String name : names) {
            result.add(fieldManager.getField(name));
        }
        return result;
    }

    /**
     * Replaces every field reference in a stored expression with 1, keeping operators and
     * literals. '@' and '#' both act as delimiters, and every piece is followed by a space. In
     * "#10100#*2+#summary#", "10100" and "summary" each become "1 " and "*2+" becomes "*2+ ".
     * Underscores are not letters here, so DAY_OF_WEEK stays as written, while getMathResult
     * replaces it.
     */
    public String getMathExpressionForView(String mathExpression) {
        if (log.isDebugEnabled()) {
            log.debug("mathExpression: " + mathExpression);
        }
        String endMathExpression = "";
        String[] mathStringTable = mathExpression.replaceAll("@", "#").split("#");
        for (int i = 0; i < mathStringTable.length; i++) {
            String mathTemporary = mathStringTable[i];
            if (toolsHelper.isNumeric(mathTemporary)) {
                mathTemporary = "1 ";
            } else if (mathTemporary.matches("[a-zA-Z]+")) {
                mathTemporary = "1 ";
            }
            endMathExpression += mathTemporary + " ";
        }
        if (log.isDebugEnabled()) {
            log.debug("endMathExpression: " + endMathExpression);
        }
        return endMathExpression;
    }

    /**
     * Uses the same splitting as getMathExpressionForView, but numeric pieces become custom field
     * names and letters-only pieces become system field names, each followed by a space. Unknown
     * ids show the placeholder text.
     */
    public String getMathExpressionForViewWithFieldsName(String mathExpression) {
        if (log.isDebugEnabled()) {
            log.debug("mathExpression: " + mathExpression);
        }
        String endMathExpression = "";
        String[] mathStringTable = mathExpression.replaceAll("@", "#").split("#");
        for (int i = 0; i < mathStringTable.length; i++) {
            String mathTemporary = mathStringTable[i];
            String mathTemporaryWithName = mathStringTable[i];
            if (toolsHelper.isNumeric(mathTemporary)) {
                mathTemporaryWithName = getCustomFieldName(mathTemporaryWithName);
            } else if (mathTemporary.matches("[a-zA-Z]+")) {
                mathTemporaryWithName = getFieldName(mathTemporaryWithName);
            }
            endMathExpression += mathTemporaryWithName + " ";
        }
        if (log.isDebugEnabled()) {
            log.debug("endMathExpression: " + endMathExpression);
        }
        return endMathExpression;
    }

    /**
     * Widens to Issue and delegates. The field lookups cast back to MutableIssue.
     */
    public double getMathResult(String mathExpression, String checkValue, MutableIssue mutableIssue,
                                Map transientVars) {
        return getMathResult(mathExpression, checkValue, (Issue) mutableIssue, transientVars);
    }

    /**
     * Evaluates an arithmetic expression whose field references are delimited by '#' or '@'. Each
     * piece is substituted, the pieces are joined without separators, and mXparser computes the
     * result. A checkValue of "yes" turns a missing or empty field into 0; any other value leaves
     * the piece empty. For example, with field 10100 holding 1500.0, "#10100#*2" becomes
     * "1500.0*2" and returns 3000.0.
     */
    public double getMathResult(String mathExpression, String checkValue, Issue issue, Map transientVars) {
        String endMathExpression = "";
        String[] mathStringTable = mathExpression.replaceAll("@", "#").split("#");
        for (int i = 0; i < mathStringTable.length; i++) {
            String mathTemporary = mathStringTable[i];
            if (log.isDebugEnabled()) {
                log.debug(issue.getKey() + " check in math " + i + " - " + mathTemporary);
            }
            // A numeric piece is read as a custom field id only when the whole expression is at
            // least five characters long. In a shorter one such as "#5#", the 5 stays a literal
            // number.
            if (toolsHelper.isNumeric(mathTemporary) && mathExpression.length() >= 5) {
                if (log.isDebugEnabled()) {
                    log.debug(issue.getKey() + " check in math NUMERIC");
                }
                CustomField customField = (CustomField) getFieldById("customfield_" + mathTemporary);
                // this is defined here to shut up the compiler
                Object cfValue = null;
                if (customField != null) {
                    cfValue = issue.getCustomFieldValue(customField);
                    if (cfValue != null) {
                        // Spaces and commas are stripped, so a formatted value such as "1,500"
                        // becomes "1500".
                        mathTemporary = cfValue.toString().replace(" ", "").replaceAll(",", "");
                    }
                }
                if (checkValue.equals("yes") && ((customField == null) || (cfValue == null))) {
                    mathTemporary = "0";
                } else if ((customField == null) || (cfValue == null)) {
                    mathTemporary = "";
                }
            } else if (mathTemporary.matches("[a-zA-Z_]+")) {
                if (log.isDebugEnabled()) {
                    log.debug(issue.getKey() + " check in math ALPHABETIC");
                }
                String fieldValue = "";
                // A piece made of letters and underscores is either a date keyword, evaluated
                // against the server's current time and default time zone, or a field key resolved
                // as text.
                Calendar calendar = Calendar.getInstance();
                if (mathTemporary.equalsIgnoreCase("YEAR")) {
                    fieldValue = (calendar.get(Calendar.YEAR)) + "";
                } else if (mathTemporary.equalsIgnoreCase("MONTH")) {
                    // Calendar months are 0-based, so adding 1 gives 1 for January through 12 for
                    // December.
                    fieldValue = (calendar.get(Calendar.MONTH) + 1) + "";
                } else if (mathTemporary.equalsIgnoreCase("DAY_OF_MONTH")) {
                    fieldValue = (calendar.get(Calendar.DAY_OF_MONTH)) + "";
                } else if (mathTemporary.equalsIgnoreCase("DAY_OF_WEEK")) {
                    // Calendar counts Sunday as 1, so subtracting 1 gives Sunday 0 through
                    // Saturday 6.
                    fieldValue = (calendar.get(Calendar.DAY_OF_WEEK) - 1) + "";
                } else {
                    fieldValue = getFieldValueAsString(mathTemporary, issue, transientVars);
                }
                // A field key's text is used as it is, so a non-numeric value such as a summary
                // goes straight into the expression text.
                if (checkValue.equals("yes") && fieldValue.equals("")) {
                    mathTemporary = "0";
                } else {
                    mathTemporary = fieldValue;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug(issue.getKey() + " check out math " + i + " - " + mathTemporary);
            }
            endMathExpression += mathTemporary;
        }
        if (log.isDebugEnabled()) {
            log.debug(issue.getKey() + " endMathExpression " + endMathExpression);
        }
        // Expression.calculate returns NaN when the assembled text is not a valid expression. The
        // syntax status is only logged.
        Expression e = new Expression(endMathExpression);
        double result = e.calculate();
        if (log.isDebugEnabled()) {
            log.debug(issue.getKey() + " try calculate mathExpression:" + endMathExpression
                            + " correctSyntax:" + e.getSyntaxStatus() + " result:" + result);
        }
        return result;
    }

    private boolean isValidUrl(String selectedValue) {
        String url = selectedValue.toLowerCase().trim();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            url = url.replaceAll("http://", "").replaceAll("https://", "");
            if (url.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves one string through getRightObject, returning null when nothing matches.
     */
    private Object prepareValue(MutableIssue issue, CustomField customField, String selectedValue) {
        if (log.isDebugEnabled()) {
            log.debug(issue.getKey() + " selectedValue:" + selectedValue);
        }
        Object option = getRightObject(customField, issue, selectedValue);
        return option;
    }

    /**
     * Applies line-based edits to the field's current list value and returns the new list. Input
     * is split on the platform line separator. A trimmed line starting with '+' adds its resolved
     * object if it is absent, '-' removes it, and any other line replaces the whole list with that
     * single object. Lines that resolve to nothing are skipped. With current [A, B], "+C" then
     * "-A" gives [B, C]. "A" then "B" gives [B], because each plain line replaces what came
     * before.
     */
    private Object prepareValues(MutableIssue issue, CustomField customField, String selectedValue) {
        String[] strings = selectedValue.split(System.getProperty("line.separator"));
        List<Object> actualOptionList = null;
        if (customField.getCustomFieldType() instanceof LabelsCFType) {
            // Label values are held as a Set, so they are copied into a list that can be edited.
            Set labelValues = (Set) issue.getCustomFieldValue(customField);
            if (labelValues != null) {
                actualOptionList = new ArrayList<>(labelValues);
            }
        } else {
            // Other multi-value types must hold an ArrayList or null, otherwise this cast fails.
            actualOptionList = (ArrayList) issue.getCustomFieldValue(customField);
        }
        if (actualOptionList == null) {
            actualOptionList = new ArrayList<Object>();
        }
        if (log.isDebugEnabled()) {
            log.debug(issue.getKey() + " strings:" + strings + " - " + strings.length);
        }
        for (int i = 0; i <= strings.length - 1; i++) {
            if (log.isDebugEnabled()) {
                log.debug(issue.getKey() + " aa i:" + i + " ");
            }
            String stringValue = strings[i].trim();
            if (log.isDebugEnabled()) {
                log.debug(issue.getKey() + " aa stringValue:" + stringValue + " ");
            }
            if (stringValue.startsWith("+")) {
                // Takes the text after the first '+' and trims it, so "+ High" looks up "High".
                stringValue = stringValue.substring(stringValue.indexOf("+") + 1).trim();
                if (log.isDebugEnabled()) {
                    log.debug(issue.getKey() + " +++ :" + stringValue + " ");
                }
                Object option = getRightObject(customField, issue, stringValue);
                // contains uses equals, so an option that is already selected is not added twice.
                if (option != null && !actualOptionList.contains(option)) {
                    actualOptionList.add(option);
                }
            } else if (stringValue.trim().startsWith("-")) {
                stringValue = stringValue.substring(stringValue.indexOf("-") + 1).trim();
                if (log.isDebugEnabled()) {
                    log.debug(issue.getKey() + " --- " + stringValue + " ");
                }
                Object option = getRightObject(customField, issue, stringValue);
                if (option != null) {
                    actualOptionList.remove(option);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(issue.getKey() + " flat " + stringValue + " ");
                }
                Object option = getRightObject(customField, issue, stringValue);
                if (option != null) {
                    // A plain line starts a fresh list, dropping all earlier values, including
                    // those added by previous lines.
                    List<Object> newOptionList = new ArrayList<>();
                    newOptionList.add(option);
                    actualOptionList = newOptionList;
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("RETURN :" + actualOptionList);
        }
        return actualOptionList;
    }

    /**
     * Resolves one string to the object a custom field type stores: an option map, Option, user,
     * group, Project, Version or Label. Returns null when the type is not handled or nothing
     * matches.
     */
    private Object getRightObject(CustomField customField, MutableIssue issue, String stringValue) {
        CustomFieldType customFieldType = customField.getCustomFieldType();
        if (customFieldType instanceof CascadingSelectCFType) {
            HashMap<Object, Option> hashMapEntries = new HashMap<Object, Option>();
            // Cascading input is "Parent::Child". The parent goes under
            // CascadingSelectCFType.PARENT_KEY and the child under "1". Parts after the second are
            // ignored. Input that splits into no parts, such as "::", falls through to the final
            // null.
            String[] strings = stringValue.split("\\:\\:");
            Option firstOption = null;
            Option secondOption = null;
            for (int i = 0; i <= strings.length - 1; i++) {
                String optionString = strings[i].trim();
                if (log.isDebugEnabled()) {
                    log.debug("cascading: " + optionString);
                }
                if (i == 0) {
                    firstOption = (Option) getOption(issue, customField, optionString);
                    if (firstOption != null) {
                        hashMapEntries.put(CascadingSelectCFType.PARENT_KEY, firstOption);
                    } else {
                        // Without a valid parent nothing is returned, even if a child is named.
                        return null;
                    }
                    if (strings.length == 1) {
                        if (log.isDebugEnabled()) {
                            log.debug("cascading - return parent: " + hashMapEntries);
                        }
                        return hashMapEntries;
                    }
                } else if (i == 1 && firstOption != null) {
                    // The child is searched only among the parent's children. An unknown child is
                    // stored as null next to the parent.
                    secondOption = (Option) getChildOption(issue, customField, optionString, firstOption);
                    hashMapEntries.put("1", secondOption);
                    if (log.isDebugEnabled()) {
                        log.debug("cascading - return parent and child: " + hashMapEntries);
                    }
                    return hashMapEntries;
                }
            }
        } else if (customFieldType instanceof MultiSelectCFType) {
            return getOption(issue, customField, stringValue);
        } else if (customFieldType instanceof MultiUserCFType
                || customFieldType.getClass().getName().equals(
                "com.atlassian.servicedesk.internal.customfields.participants.ParticipantsCFType")) {
            return toolsHelper.getUserByName(stringValue);
        } else if (customFieldType instanceof MultiGroupCFType) {
            return toolsHelper.getGroup(stringValue);
        } else if (customFieldType instanceof ProjectCFType) {
            // The string is tried as a key first; if that gives no project, it is tried as an id.
            Project project = toolsHelper.getProjectByKey(stringValue);
            if (project == null) {
                return toolsHelper.getProjectById(stringValue);
            }
            return project;
        } else if (customFieldType instanceof VersionCFType) {
            return getOption(issue, customField, stringValue);
        } else if (customFieldType instanceof LabelsCFType) {
            // A label already on this issue and field is reused when its name matches, ignoring
            // case.
            Set<Label> labels = labelManager.getLabels(issue.getId(), customField.getIdAsLong());
            for (Label label : labels) {
                if (label.getLabel().equalsIgnoreCase(stringValue)) {
                    return label;
                }
            }
            if (stringValue.equals("")) {
                return null;
            }
            // A new name is created through labelManager for this issue, acting as the logged-in
            // user. The label is therefore added during the lookup itself, before the caller sets
            // any field value.
            Label newlabel = labelManager.addLabel(ComponentAccessor.getJiraAuthenticationContext()
                            .getLoggedInUser(), issue.getId(), stringValue, false);
            return newlabel;
        }
        return null;
    }

    /**
     * Matches a child of the parent option by value (ignoring case) or by option id, and returns
     * null when none matches.
     */
    private Object getChildOption(MutableIssue issue, CustomField customField, String selectedValue,
                                  Option parentOption) {
        List<Option> childOptions = parentOption.getChildOptions();
        for (Option option : childOptions) {
            if (option.getValue().equalsIgnoreCase(selectedValue)
                            || option.getOptionId().toString().equalsIgnoreCase(selectedValue)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Finds a selectable value by text. Select-type fields search the options configured for the
     * issue's context, and version fields search the issue's project versions. Both accept the
     * display value (ignoring case) or the numeric id, and the first match in iteration order
     * wins.
     */
    private Object getOption(MutableIssue issue, CustomField customField, String selectedValue) {
        CustomFieldType customFieldType = customField.getCustomFieldType();
        if (customFieldType instanceof MultiSelectCFType
                || customFieldType instanceof SelectCFType
                || customFieldType instanceof CascadingSelectCFType) {
            // getRelevantConfig picks the field configuration that applies to this issue, so
            // options from other contexts are not matched.
            Options options = optionsManager.getOptions(customField.getRelevantConfig(issue));
            for (Option option : options) {
                if (option.getValue().equalsIgnoreCase(selectedValue)
                                || option.getOptionId().toString().equalsIgnoreCase(selectedValue)) {
                    return option;
                }
            }
        } else if (customFieldType instanceof LabelsCFType) {
            ArrayList<Label> labels = (ArrayList<Label>) issue.getCustomFieldValue(customField);
            for (Label label : labels) {
                if (label.getLabel().equalsIgnoreCase(selectedValue)) {
                    return label;
                }
            }
        } else if (customFieldType instanceof VersionCFType) {

            // The true argument includes archived versions. Names are compared ignoring case, and
            // ids exactly.
            ArrayList<Version> versions = (ArrayList<Version>) versionManager
                            .getVersions(issue.getProjectId(), true);
            for (Version version : versions) {
                if (version.getName().equalsIgnoreCase(selectedValue)
                                || version.getId().toString().equals(selectedValue)) {
                    return version;
                }
            }

        }
        return null;
    }

    /**
     * Trims before parsing. Null stays null, and non-numeric text throws NumberFormatException.
     */
    private Double toDouble(Object value) {
        if (value == null) {
            return null;
        } else {
            return Double.parseDouble(value.toString().trim());
        }
    }

    /**
     * A value containing '-' is parsed as yyyy-MM-dd, any other as yyyy/MM/dd. Parsing reads from
     * the start and ignores trailing text, so a date followed by a time still gives midnight of
     * that day. A value that fits neither pattern goes to the date picker converter, whose errors
     * propagate. The value must be a String.
     */
    private Timestamp toDate(Object value) throws FieldValidationException, IllegalArgumentException {
        if (value == null) {
            return null;
        } else {
            try {
                String format = "yyyy/MM/dd";
                if (((String) value).indexOf("-") > -1) {
                    format = "yyyy-MM-dd";
                }
                Date date = new SimpleDateFormat(format).parse((String) value);
                return new Timestamp(date.getTime());
            } catch (ParseException e) {
                return datePickerConverter.getTimestamp((String) value);
            }
        }
    }

    /**
     * With '-' the pattern is yyyy-MM-dd HH:mm:ss, otherwise yyyy/MM/dd HH:mm:ss.S, so a
     * slash-separated value needs a fractional seconds part. Anything that fails goes to the
     * injected date-time formatter.
     */
    private Timestamp toDateTime(Object value) throws FieldValidationException, IllegalArgumentException {
        if (value == null) {
            return null;
        } else {
            try {
                String format = "yyyy/MM/dd HH:mm:ss.S";
                if (((String) value).indexOf("-") > -1) {
                    format = "yyyy-MM-dd HH:mm:ss";
                }
                Date date = new SimpleDateFormat(format).parse((String) value);
                return new Timestamp(date.getTime());
            } catch (ParseException e) {
                return new Timestamp(dateTimeFormatter.parse((String) value).getTime());
            }
        }
    }

    /**
     * Numeric text is treated as a priority id. Other text is compared, lowercased, with each
     * priority's translated name and its plain name. No match gives null, which saveFieldValue
     * then sets.
     */
    private Priority getPriority(String priorityIdOrName) {
        if (priorityIdOrName == null) {
            return null;
        } else if (toolsHelper.isNumeric(priorityIdOrName)) {
            return constantsManager.getPriorityObject(priorityIdOrName);
        } else {
            for (Priority priority : constantsManager.getPriorities()) {
                if (priority.getNameTranslation().toLowerCase().equals(priorityIdOrName.toLowerCase())
                                || priority.getName().toLowerCase().equals(priorityIdOrName.toLowerCase())) {
                    return priority;
                }
            }
            return null;
        }
    }

    /**
     * Numeric text is looked up as a resolution id, and other text as a resolution name.
     */
    private Resolution getResolution(String resolutionIdOrName) {
        if (resolutionIdOrName == null) {
            return null;
        } else if (toolsHelper.isNumeric(resolutionIdOrName)) {
            return resolutionManager.getResolution(resolutionIdOrName);
        } else {
            return resolutionManager.getResolutionByName(resolutionIdOrName);
        }
    }

    /**
     * Splits on commas without trimming, so "A, B" looks for "A" and " B". Names the project does
     * not have are left out, and the input order is kept.
     */
    private Collection<ProjectComponent> getComponents(MutableIssue issue, Object value) {
        List<ProjectComponent> projectComponents = new ArrayList<ProjectComponent>();
        String componentString = value.toString();
        String[] components = componentString.split(",");
        for (String component : components) {
            ProjectComponent projectComponent = projectComponentManager.findByComponentName(
                            issue.getProjectId(), component);
            if (projectComponent != null) {
                projectComponents.add(projectComponent);
            }
        }
        return projectComponents;
    }

}
