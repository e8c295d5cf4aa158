/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.core.util;

public class ProgressMeter {
    private String status;
    private boolean completedSuccessfully;

    public synchronized void setStatus(String status) {
        this.status = status;
    }

    public synchronized String getStatus() {
        return status;
    }

    public synchronized void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }

    public synchronized boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }
}
