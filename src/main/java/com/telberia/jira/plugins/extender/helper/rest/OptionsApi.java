/*
 * Moves one option of a custom field's option list to a new position, for Jira administrators
 * only. The JSON body names the option id, the field configuration scheme id under "from" and the
 * target position under "to". The scheme's single configuration supplies the options list that
 * performs the reordering.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Option Api to work with Options List in Custom Fields
 */
@Path("/customFieldOptionsTools")
public class OptionsApi {
    /**
     * Logger
     */
    private final static Logger log = Logger.getLogger(OptionsApi.class);

    /**
     * ToolsHelper Component
     */
    private final ToolsHelper toolsHelper;

    /**
     * Constructor for fields requires all fields
     *
     * @param toolsHelper         ToolsHelper Component
     */
    public OptionsApi(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    /**
     * Move operation for string option
     * @param jsonString required fields id, from and to
     * @return 200 ok nothing interesting
     * @throws JSONException when trying to parse json
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/move")
    public Response moveToPosition(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // Missing keys or non-numeric values make getLong or getInt throw JSONException, which
        // propagates out of the method instead of producing a response here.
        JSONObject jsonObject = new JSONObject(jsonString);
        Long id = jsonObject.getLong("id");
        // "from" carries a field configuration scheme id, not a position.
        Long configId = jsonObject.getLong("from");
        Integer to = jsonObject.getInt("to");
        if (log.isDebugEnabled()) {
            log.debug("id " + id);
            log.debug("configId " + configId);
            log.debug("to " + to);
        }
        OptionsManager manager = ComponentAccessor.getOptionsManager();
        FieldConfigSchemeManager fieldConfigSchemeManager = ComponentAccessor.getComponent(FieldConfigSchemeManager.class);
        // An unknown scheme id gives the not-found response before getOneAndOnlyConfig is called
        // on it.
        if (fieldConfigSchemeManager.getFieldConfigScheme(configId)==null) {
            return toolsHelper.notFound("Field Config", configId+"");
        }
        FieldConfig fieldConfig = fieldConfigSchemeManager.getFieldConfigScheme(configId).getOneAndOnlyConfig();
        Options options = manager.getOptions(fieldConfig);
        // The option is looked up by id across all options, separately from the options list
        // loaded above.
        Option option = manager.findByOptionId(id);
        if (option == null) {
            return toolsHelper.notFound("Option");
        }
        // moveOptionToPosition takes a map from target position to option, so a body with "to": 0
        // puts the option under key 0.
        Map<Integer,Option> optionsToMove = new HashMap<Integer, Option>();
        optionsToMove.put(to, option);
        options.moveOptionToPosition(optionsToMove);
        return Response.ok().build();
    }

}
