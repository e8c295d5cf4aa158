/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.spaces;

public interface SpaceManager {
    Space getSpace(String spaceKey);

    String getSpaceFromPageId(long pageId);
}
