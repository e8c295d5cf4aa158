/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.search;

import com.atlassian.bonnie.Searchable;

public interface ConfluenceIndexer {
    void reIndex(Searchable searchable);
}
