/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.List;

public interface UserAccessor {
    ConfluenceUser getUserByKey(UserKey key);

    List<Group> getGroupsAsList();

    List<String> getGroupNames(User user);

    Group getGroup(String name);
}
