// Stand-in for Jira's RendererManager: the renderers by renderer type; Jira's two, "jira-text-renderer" and
// "atlassian-wiki-renderer", are there from the start (both render plain text here, see JiraRendererPlugin).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.plugin.renderer.JiraRendererModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RendererManager {
    private final Map<String, JiraRendererPlugin> renderers = new ConcurrentHashMap<>();

    public RendererManager() {
        Plugin plugin = new Plugin("com.atlassian.jira.plugin.system.jirarenderers", "Renderer Plugin", new PluginInformation("1.0", "Atlassian"));
        addRenderer("jira-text-renderer", new JiraRendererPlugin(new JiraRendererModuleDescriptor(plugin, "jira-text-renderer",
                "Default Text Renderer", "Renders the text as it is")));
        addRenderer("atlassian-wiki-renderer", new JiraRendererPlugin(new JiraRendererModuleDescriptor(plugin, "atlassian-wiki-renderer",
                "Wiki Style Renderer", "Renders wiki markup")));
    }

    private void addRenderer(String rendererType, JiraRendererPlugin renderer) {
        renderers.put(rendererType, renderer);
    }

    /**
     * Only the constructor's two renderers exist here; Jira finds renderers among enabled plugin
     * modules, so another plugin's renderer type gives null here.
     */
    public JiraRendererPlugin getRendererForType(String rendererType) {
        return rendererType == null ? null : renderers.get(rendererType);
    }
}
