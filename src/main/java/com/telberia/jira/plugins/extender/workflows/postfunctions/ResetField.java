/*
 * Reverts selected fields of an issue to their values from before the current transition, but only
 * for fields whose entry in the issue's modified-fields map shows an actual change. doPostFunction
 * walks the comma-separated ids in selectedCFs and asks needChangeToOldValue whether each field
 * changed. That method hands back the old value through the OLD_VALUE instance field. Because of
 * this shared field, both flags are cleared before the loop and after every field, so one field's
 * old value never carries into the next.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ResetField extends AbstractJiraFunctionProvider {
    private static final Logger log = Logger.getLogger(ResetField.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    /**
     * Carries the previous value from needChangeToOldValue to the caller. It holds a meaningful
     * value only right after that method returned true.
     */
    private Object OLD_VALUE;
    private boolean OLD_VALUE_FLAG = false;

    public ResetField(ToolsHelper toolsHelper, FieldService fieldService) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {
        if(toolsHelper.isLicenseIsValid()) {
            doPostFunction(transientVars, args,  ps);
        }
    }

    /**
     * Postfunction  to  reset values of a field
     * if a change is detected
     */
    @SuppressWarnings("unchecked")
    public void doPostFunction(Map transientVars, Map args, PropertySet ps) {

        MutableIssue issue = getIssue(transientVars);

        OLD_VALUE = null;
        OLD_VALUE_FLAG = false;

        // This is the issue's own record of pending changes, keyed by field id. Entries for fields
        // that are reset are removed from it below.
        Map<String, ModifiedValue> modifiedValueMap = issue.getModifiedFields();

        if (log.isDebugEnabled()) {
            log.debug("BEFORE: " + modifiedValueMap);
        }

        String values = (String) args.get("selectedCFs");

        String fieldKey;
        // selectedCFs is a comma-separated list of field ids; for example
        // "customfield_10000,summary" gives two passes of the loop. StringTokenizer skips empty
        // tokens, so stray commas add no passes.
        StringTokenizer st = new StringTokenizer(values, ",");

        while (st.hasMoreTokens()) {
            fieldKey = st.nextToken();

            if (log.isDebugEnabled()) {
                log.debug("processing: " + fieldKey);
            }

            Field field = fieldService.getFieldById(fieldKey);

            if(field!=null) {
                if(fieldService.isCustomField(fieldKey)) {
                    if (needChangeToOldValue(modifiedValueMap, field.getId())) {
                        // Custom fields are restored directly on the issue, while system fields go
                        // through FieldService.resetField by id. Removing the map entry afterwards
                        // drops the field from the modified-fields list.
                        issue.setCustomFieldValue((CustomField) field, OLD_VALUE);
                        modifiedValueMap.remove(fieldKey);
                    }
                } else {
                    if (needChangeToOldValue(modifiedValueMap, field.getId())) {
                        fieldService.resetField(fieldKey, issue, OLD_VALUE);
                        modifiedValueMap.remove(fieldKey);
                    }
                }
            }

            OLD_VALUE = null;
            OLD_VALUE_FLAG = false;
        }

        if (log.isDebugEnabled()) {
            log.debug("AFTER: " + modifiedValueMap);
        }

    }

    /**
     * Returns true, and stores the old value in OLD_VALUE, when the field has a modified entry
     * whose old and new values differ. Example: old "High" and new "Low" give true with OLD_VALUE
     * "High". Old null and new "Low" give true with OLD_VALUE null, which clears the field. Equal
     * values, both null, or no entry give false.
     */
    @SuppressWarnings("unchecked")
    private boolean needChangeToOldValue(Map<String, ModifiedValue> modifiedValueMap, String fieldId) {
        ModifiedValue modifiedValue = modifiedValueMap.get(fieldId);
        if (modifiedValue != null) {

            Object newValue = modifiedValue.getNewValue();
            Object oldValue = modifiedValue.getOldValue();

            if (log.isDebugEnabled()) {
                log.debug("getOldValue fieldId: " + fieldId);
                log.debug("getOldValue newValue: " + (newValue == null ? "null" : newValue));
                log.debug("getOldValue oldValue: " + (oldValue == null ? "null" : oldValue));
            }

            if (newValue == null && oldValue == null) {
                return false;
            } else if ((newValue != null && oldValue == null) ||
                    (newValue == null && oldValue != null) ||
                    !newValue.equals(oldValue) ) {
                OLD_VALUE = modifiedValue.getOldValue();

                if (log.isDebugEnabled()) {
                    log.debug("changing and reset fieldId: " + fieldId);
                }

                return true;
            }

        }
        return false;
    }
}
