/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
