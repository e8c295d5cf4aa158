/*
 * Stand-in for Confluence's own pages and buttons that call into the plugin, under /host/:
 * trashing and copying pages, searching the index, rendering a page for export, listing the
 * plugin's web items a user sees, and opening the plugin's screens (xwork actions with Velocity
 * views).
 */
package focuspro.stubs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.plugin.web.Condition;
import com.atlassian.renderer.RenderContext;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.w3c.dom.Element;

/**
 * Splits each request path on slashes, so the first part is empty and the second names the
 * operation: POST handles trash and copy through the host's events, GET handles search, export,
 * web items and actions, and any other path gets 404, as does any reply with no body.
 */
class HostPages extends HttpServlet {
    private final ConfluenceHost host;
    private final VelocityEngine velocity = new VelocityEngine();

    HostPages(ConfluenceHost host) {
        this.host = host;
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "class");
        properties.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.init(properties);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] parts = parts(request);
        if (parts.length == 3 && parts[1].equals("trash")) {
            reply(response, host.getEvents().trash(Long.parseLong(parts[2])) ? "trashed" : null);
        } else if (parts.length == 3 && parts[1].equals("copy")) {
            Page copy = host.getEvents().copySinglePage(Long.parseLong(parts[2]));
            reply(response, copy == null ? null : Long.toString(copy.getId()));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] parts = parts(request);
        if (parts.length == 2 && parts[1].equals("search")) {
            reply(response, host.getEvents().search(request.getParameter("q")).toString());
        } else if (parts.length == 3 && parts[1].equals("export")) {
            AbstractPage page = host.getSite().getAbstractPage(Long.parseLong(parts[2]));
            reply(response, page == null ? null : render(page, request.getParameter("type")));
        } else if (parts.length == 2 && parts[1].equals("webitems")) {
            reply(response, webItems(request).toString());
        } else if (parts.length == 3 && parts[1].equals("actions")) {
            action(parts[2], request, response);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** Renders a page's body through the plugin's transformers for the output type, e.g. pdf or word. */
    private String render(AbstractPage page, String outputType) throws IOException {
        String html = page.getBodyAsString();
        ConversionContext context = new ConversionContext(page, new RenderContext(outputType == null ? "display" : outputType));
        try {
            for (Transformer transformer : host.transformers) {
                html = transformer.transform(new StringReader(html), context);
            }
        } catch (XhtmlException e) {
            throw new IOException(e);
        }
        return html;
    }

    /**
     * The keys of the web items whose conditions all show, for a page, a space or neither. Page
     * items need a page and space items a space, as their sections appear only there.
     */
    private List<String> webItems(HttpServletRequest request) {
        Map<String, Object> context = new HashMap<>();
        if (request.getParameter("pageId") != null) {
            AbstractPage page = host.getSite().getAbstractPage(Long.parseLong(request.getParameter("pageId")));
            context.put("page", page);
            context.put("space", page.getSpace());
        } else if (request.getParameter("spaceKey") != null) {
            context.put("space", host.getSite().getSpace(request.getParameter("spaceKey")));
        }
        List<String> shown = new ArrayList<>();
        for (Element item : host.elements("web-item")) {
            String section = item.getAttribute("section");
            boolean show = !(section.startsWith("system.content") && !context.containsKey("page")
                    || section.startsWith("system.space") && !context.containsKey("space"));
            for (Element conditionElement : ConfluenceHost.children(item, "condition")) {
                Condition condition = (Condition) host.create(load(conditionElement.getAttribute("class")));
                Map<String, String> params = new HashMap<>();
                for (Element param : ConfluenceHost.children(conditionElement, "param")) {
                    params.put(param.getAttribute("name"), param.getTextContent().trim());
                }
                condition.init(params);
                show &= condition.shouldDisplay(context);
            }
            if (show) {
                shown.add(item.getAttribute("key"));
            }
        }
        return shown;
    }

    /** Runs an xwork action: 403 unless permitted, else execute and render the result's view. */
    private void action(String name, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Element actionElement = null;
        for (Element candidate : host.elements("action")) {
            if (candidate.getAttribute("name").equals(name)) {
                actionElement = candidate;
            }
        }
        if (actionElement == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ConfluenceActionSupport action = (ConfluenceActionSupport) host.create(load(actionElement.getAttribute("class")));
        // Only the key parameter reaches the action, and only for space admin actions; in
        // Confluence, xwork binds every request parameter to the action's matching setters.
        if (action instanceof SpaceAdminAction) {
            ((SpaceAdminAction) action).setKey(request.getParameter("key"));
        }
        if (!action.isPermitted()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String result;
        try {
            result = action.execute();
        } catch (Exception e) {
            throw new IOException(e);
        }
        for (Element resultElement : ConfluenceHost.children(actionElement, "result")) {
            if (resultElement.getAttribute("name").equals(result)) {
                Template template = velocity.getTemplate(resultElement.getTextContent().trim(), "UTF-8");
                // Views see only $action here, while Confluence's Velocity context also carries
                // helpers such as $req and $i18n.
                VelocityContext context = new VelocityContext();
                context.put("action", action);
                response.setContentType("text/html;charset=UTF-8");
                template.merge(context, response.getWriter());
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for result " + result);
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] parts(HttpServletRequest request) {
        return request.getPathInfo() == null ? new String[0] : request.getPathInfo().split("/");
    }

    private static void reply(HttpServletResponse response, String body) throws IOException {
        if (body == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(body);
    }
}
