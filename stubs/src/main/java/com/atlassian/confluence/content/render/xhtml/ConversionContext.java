/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

public class ConversionContext {
    private final Object entity;
    private final RenderContext renderContext;

    public ConversionContext(Object entity, RenderContext renderContext) {
        this.entity = entity;
        this.renderContext = renderContext;
    }

    public Object getEntity() {
        return entity;
    }

    public RenderContext getRenderContext() {
        return renderContext;
    }
}
