/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds factories whose threads are daemons named like "jobs:thread-1", numbered from 1.
 */
public final class ThreadFactories {
    private ThreadFactories() {
    }

    public static Builder named(String name) {
        return new Builder(name);
    }

    public static final class Builder {
        private final String name;

        private Builder(String name) {
            this.name = name;
        }

        public ThreadFactory build() {
            AtomicInteger count = new AtomicInteger();
            return runnable -> {
                Thread thread = new Thread(runnable, name + ":thread-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            };
        }
    }
}
