/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
