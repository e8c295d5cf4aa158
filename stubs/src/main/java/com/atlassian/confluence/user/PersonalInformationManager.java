/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface PersonalInformationManager {
    PersonalInformation getOrCreatePersonalInformation(User user);
}
