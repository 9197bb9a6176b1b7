// Stand-in for the plugin framework's ModuleCompleteKey: a plugin key and a module key, "plugin:module".
package com.atlassian.plugin;

public class ModuleCompleteKey {
    private final String pluginKey;
    private final String moduleKey;

    public ModuleCompleteKey(String pluginKey, String moduleKey) {
        this.pluginKey = pluginKey;
        this.moduleKey = moduleKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public String getCompleteKey() {
        return pluginKey + ":" + moduleKey;
    }
}
