// Stand-in for the plugin framework's PluginParseException: a module's configuration can't be read.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
