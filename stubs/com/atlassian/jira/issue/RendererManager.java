// Stand-in for Jira's RendererManager: the renderers put in, by renderer type (e.g. "atlassian-wiki-renderer").
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RendererManager {
    private final Map<String, JiraRendererPlugin> renderers = new ConcurrentHashMap<>();

    public void addRenderer(String rendererType, JiraRendererPlugin renderer) {
        renderers.put(rendererType, renderer);
    }

    public JiraRendererPlugin getRendererForType(String rendererType) {
        return rendererType == null ? null : renderers.get(rendererType);
    }
}
