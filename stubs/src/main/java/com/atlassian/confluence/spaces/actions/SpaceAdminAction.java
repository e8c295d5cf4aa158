/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

public abstract class SpaceAdminAction extends ConfluenceActionSupport {
    private String key;
    private SpaceManager spaceManager;

    public void setKey(String key) {
        this.key = key;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public String getSpaceKey() {
        return key;
    }

    public Space getSpace() {
        return spaceManager == null ? null : spaceManager.getSpace(key);
    }
}
