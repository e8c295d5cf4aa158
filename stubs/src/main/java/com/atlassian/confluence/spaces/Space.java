/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.spaces;

import com.atlassian.bonnie.Searchable;

public class Space implements Searchable {
    private long id;
    private String key;
    private String name;
    private boolean personal;

    public Space(long id, String key, String name, boolean personal) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.personal = personal;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isPersonal() {
        return personal;
    }
}
