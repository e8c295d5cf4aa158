/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    Option<String> getSupportEntitlementNumber();

    String getRawLicense();
}
