/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.pages;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.spaces.Space;

import org.jsoup.Jsoup;

public abstract class AbstractPage implements Searchable {
    private long id;
    private String title;
    private Space space;
    private final BodyContent bodyContent = new BodyContent("");

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }

    public String getBodyAsString() {
        return bodyContent.getBody();
    }

    public void setBodyAsString(String body) {
        bodyContent.setBody(body);
    }

    public String getBodyAsStringWithoutMarkup() {
        return Jsoup.parse(bodyContent.getBody()).text();
    }
}
