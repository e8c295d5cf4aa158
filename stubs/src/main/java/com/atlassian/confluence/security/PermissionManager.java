/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    boolean hasPermission(User user, Permission permission, Object target);
}
