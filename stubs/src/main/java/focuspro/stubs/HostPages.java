/*
 * Stand-in for Confluence's own pages and buttons that call into the plugin: under /host/ it
 * trashes and copies pages and searches the index.
 */
package focuspro.stubs;

import com.atlassian.confluence.pages.Page;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class HostPages extends HttpServlet {
    private final ConfluenceHost host;

    HostPages(ConfluenceHost host) {
        this.host = host;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] parts = request.getPathInfo() == null ? new String[0] : request.getPathInfo().split("/");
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
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        if (path.equals("/search")) {
            reply(response, host.getEvents().search(request.getParameter("q")).toString());
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static void reply(HttpServletResponse response, String body) throws IOException {
        if (body == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(body);
    }
}
