/*
 * Supplies a JSON object of settings and feature flags to a web resource, so that client-side
 * scripts can read them. get() wraps sampleData() in a Jsonable that serializes the map with Gson
 * whenever it is written. sampleData() reads plugin configuration strings, application properties,
 * the plugin registry and ToolsHelper checks. It turns most string settings into booleans, and the
 * settings do not share one default: some are on unless set to "false", others are off unless set
 * to "true".
 */
package com.telberia.jira.plugins.extender.resources;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.json.marshal.Jsonable;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.google.gson.Gson;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class DataProvider implements WebResourceDataProvider {

    private final ExtenderConfiguration configuration;
    private final ToolsHelper toolsHelper;

    public DataProvider(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }

    @Override
    public Jsonable get() {
        // sampleData() is called inside write, not in get(), so each serialization reflects the
        // configuration at write time rather than when the Jsonable was created.
        return new Jsonable() {
            @Override
            public void write(Writer writer) {
            	Gson gson = new Gson();
                // Passing Map.class as the declared type makes Gson emit the HashMap as a plain
                // JSON object keyed by the map's string keys.
                gson.toJson(sampleData(), Map.class, new PrintWriter(writer));
            }
        };
    }

    public Map<String, Object> sampleData() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("baseUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
        if (toolsHelper.isDevelopmentIntegrationEnabled()) {
            map.put("isJiraSoftwareExist", true);
        } else {
            map.put("isJiraSoftwareExist", false);
        }
        // This flag defaults to false and is overwritten with true only when getEnabledPlugin
        // returns a non-null plugin for this plugin key.
        map.put("isAdminTbxExist", false);
        if (ComponentAccessor.getComponent(PluginAccessor.class).getEnabledPlugin("com.decadis.xtools-for-jira") != null) {
            map.put("isAdminTbxExist", true);
        }
        // The sense is inverted here. This flag is true for any value except exactly "false", so
        // an empty string yields true. The next two flags are true only for exactly "true", and
        // since equals is case-sensitive, "TRUE" yields false.
        map.put("customFieldSearchFilterStatus", !configuration.getCustomFieldSearchFilterStatus().equals("false") ? true : false);
        map.put("extenderLabStatus", configuration.getExtenderLabStatus().equals("true") ? true : false);
        map.put("isJiraAdministrator", toolsHelper.isJiraAdministrator());
        map.put("createEditDraftKeepContext", configuration.getCreateEditDraftKeepContext().equals("true") ? true : false);
        map.put("libraryLimit", toolsHelper.getLibraryMaxLimit());
        // When the expander is "true", the size string is parsed as an int, so "25" becomes 25.
        // Otherwise the size is 0, so the client always receives a numeric size key.
        if(configuration.getAdminConfigurationObjectExpander().equals("true")) {
        	map.put("configurationObjectExpander", true);
                map.put("configurationObjectExpanderSize", Integer.parseInt(configuration.getAdminConfigurationObjectExpanderSize()) );
        } else {
        	map.put("configurationObjectExpander", false);
                map.put("configurationObjectExpanderSize", 0);
        }
        map.put("globalSearchLimitMaxResults", configuration.getJiraGlobalSearchLimitMaxResults());
        // check if user choose the watermark option on export. Options - true/false, default = true
        map.put("watermark", true);
        // Watermark stays true when the property is missing (null) or holds anything other than
        // exactly "false".
        String currentType = ComponentAccessor.getApplicationProperties().getText("com.telberia.jira.plugins.extender.export.watermark");
        if (currentType != null) {
            if (currentType.equals("false")) {
                map.put("watermark", false);
            }
        }
        
        String configurationTablesSortable = configuration.getConfigurationTablesSortable();
        // Sorting defaults to off: null, "" and "false" all give false, and any other value such
        // as "true" or "yes" gives true.
        if(configurationTablesSortable == null || configurationTablesSortable.equals("") || configurationTablesSortable.equals("false")) {
            map.put("configurationTablesSortable", false);
        } else {
            map.put("configurationTablesSortable", true);
        }
        
        String archivedProjectsLinkConfiguration = configuration.getArchivedProjectsLinkConfiguration();
        // Unlike sorting, this link defaults to on: null, "" and "true" give true, and any other
        // value such as "false" gives false.
        if(archivedProjectsLinkConfiguration == null || archivedProjectsLinkConfiguration.equals("") || archivedProjectsLinkConfiguration.equals("true")) {
            map.put("archivedProjectsLinkConfiguration", true);
        } else {
            map.put("archivedProjectsLinkConfiguration", false);
        }
        
        String issueTransitionsQuickLinks = configuration.getIssueTransitionsQuickLinks();
        // Quick links are on unless the setting is exactly "false".
        if(issueTransitionsQuickLinks.equals("false")) {
            map.put("issueTransitionsQuickLinks", false);
        } else {
        	map.put("issueTransitionsQuickLinks", true);
        }
        
        return map;
    }
}
