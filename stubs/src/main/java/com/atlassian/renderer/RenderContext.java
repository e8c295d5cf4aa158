/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.renderer;

public class RenderContext {
    private final String outputType;

    public RenderContext(String outputType) {
        this.outputType = outputType;
    }

    public String getOutputType() {
        return outputType;
    }
}
