/*
 * Configuration factory behind SetIssueSecurityField. It fills the Velocity context for the add,
 * edit and view screens, and turns the submitted form into the descriptor arguments the function
 * reads at run time. The input screen gets every issue security scheme with its levels, keyed by
 * scheme name, plus the license and plugin-removed flags. Edit reuses that and adds the saved
 * choice, while view resolves the saved choice into readable names. The one stored argument,
 * "selectedSecurityLevel", holds either a numeric level id or the words "none" or "default".
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SetIssueSecurityFieldFactory  extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    private static final Logger log = Logger.getLogger(SetIssueSecurityFieldFactory.class);
    private final ToolsHelper toolsHelper;
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final IssueSecuritySchemeManager issueSecuritySchemeManager;

    public SetIssueSecurityFieldFactory(final @JiraImport IssueSecurityLevelManager issueSecurityLevelManager,
            final @JiraImport  IssueSecuritySchemeManager issueSecuritySchemeManager,
            final ToolsHelper toolsHelper) {
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueSecuritySchemeManager = issueSecuritySchemeManager;
        this.toolsHelper = toolsHelper;
    }

    @Override
    protected void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
        // The LinkedHashMap keeps the schemes in the order the scheme manager returns them. Two
        // schemes with the same name share one key, and the later scheme's levels replace the
        // earlier ones.
        final Map securityLevels = new LinkedHashMap();

        for (final IssueSecurityLevelScheme issueSecurityLevelScheme : this.issueSecuritySchemeManager.getIssueSecurityLevelSchemes()) {
            final Long schemeId = issueSecurityLevelScheme.getId();
            final ArrayList<IssueSecurityLevel> securityLevelArray = new ArrayList<IssueSecurityLevel>();

            // Each scheme gets its own new list, so the template receives one list of levels per
            // scheme name.
            for (final IssueSecurityLevel securityLevel : this.issueSecurityLevelManager.getIssueSecurityLevels(schemeId)) {
                securityLevelArray.add(securityLevel);
            }

            securityLevels.put(issueSecurityLevelScheme.getName(), securityLevelArray);
        }

        velocityParams.put("securityLevels", securityLevels);
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams,
                                            final AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // The raw stored value is passed through unchanged, so the template can preselect either a
        // level id or "none"/"default".
        velocityParams.put("selectedSecurityLevel",
                toolsHelper.getWorkflowSingleValue(descriptor, "selectedSecurityLevel"));
    }

    @Override
    protected void getVelocityParamsForView(final Map<String, Object> velocityParams,
                                            final AbstractDescriptor descriptor) {
        final String securityLevelId = toolsHelper.getWorkflowSingleValue(descriptor, "selectedSecurityLevel");

        // A numeric id is shown as the level name plus its scheme name. A stored id whose level no
        // longer exists leaves both keys unset.
        if (securityLevelId != null && toolsHelper.isNumeric(securityLevelId)) {
            final IssueSecurityLevel securityLevel = this.issueSecurityLevelManager.getSecurityLevel(Long.parseLong(securityLevelId));
            if (securityLevel != null) {
                velocityParams.put("selectedSecurityLevel", securityLevel.getName());
                velocityParams.put("selectedSecurityScheme",
                        this.issueSecuritySchemeManager.getIssueSecurityLevelScheme(securityLevel.getSchemeId()).getName());
            }
        } else if (securityLevelId != null
                && (securityLevelId.equalsIgnoreCase("none") || securityLevelId.equalsIgnoreCase("default"))) {
            // Only "none" and "default" are shown as stored; any other non-numeric value puts no
            // selection in the context.
            velocityParams.put("selectedSecurityLevel", securityLevelId);
        }

        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    public Map<String, String> getDescriptorParams(final Map<String, Object> params) {
        // The submitted value is stored as is; it is checked against the project's scheme only
        // when the function runs.
        final String selectedSecurityLevel = toolsHelper.extractWorkflowParams(params, "selectedSecurityLevel");

        final Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("selectedSecurityLevel", selectedSecurityLevel);

        return mapParams;
    }
}
