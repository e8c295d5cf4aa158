/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.bonnie;

public interface Searchable {
    long getId();
}
