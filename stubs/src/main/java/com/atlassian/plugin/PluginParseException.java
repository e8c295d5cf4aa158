/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
