/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.labels;

import java.util.List;

public interface LabelManager {
    /**
     * The space categories of a space.
     */
    List<Label> getTeamLabelsForSpace(String spaceKey);
}
