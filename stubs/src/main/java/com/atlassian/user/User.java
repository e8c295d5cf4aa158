/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();
}
