/*
 * Stand-in for the Confluence host. It reads the plugin's atlassian-plugin.xml from the classpath
 * and does with it what Confluence's plugin system does: creates the components by constructor,
 * handing them host services and each other by type, runs the ActiveObjects upgrade tasks, and
 * serves the REST module with Jersey 1 in Jetty. Start: ConfluenceHost <site.json> <port>.
 */
package focuspro.stubs;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.apache.struts2.ServletActionContext;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.opensymphony.xwork2.ActionContext;

public class ConfluenceHost {
    private static final String DESCRIPTOR = "atlassian-plugin.xml";

    private final Site site;
    private final HostEvents events;
    private final List<Object> services = new ArrayList<>();
    private final Map<Class<?>, Object> components = new LinkedHashMap<>();
    private final List<Class<?>> componentClasses = new ArrayList<>();
    private final Set<Class<?>> creating = new HashSet<>();
    final Document descriptor;
    final List<Transformer> transformers = new ArrayList<>();
    private Server server;

    /**
     * @param hostServices services that replace the host's own of the same type, e.g. a licence
     *     manager handed in by a test
     */
    public ConfluenceHost(Site site, Object... hostServices) throws Exception {
        this.site = site;
        services.addAll(Arrays.asList(hostServices));
        SimpleEventPublisher eventPublisher = new SimpleEventPublisher();
        events = new HostEvents(site, eventPublisher);
        // Each host gets a new in-memory database under a random name, so its stored data is lost
        // when the JVM exits and is never shared with another host instance, unlike Confluence,
        // whose database persists across restarts.
        H2ActiveObjects ao = new H2ActiveObjects("focuspro-" + UUID.randomUUID());
        services.addAll(Arrays.asList(site, eventPublisher, events, ao, new HttpRequestFactory(),
                new MemoryServices.Settings(), new MemoryServices.Transactions(),
                new MemoryServices.ContentProperties(), new MemoryServices.NoLicense()));

        try (InputStream in = ConfluenceHost.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException(DESCRIPTOR + " not found on the classpath");
            }
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        for (Element importElement : elements("component-import")) {
            resolve(Class.forName(importElement.getAttribute("interface")));
        }
        for (Element component : elements("component")) {
            componentClasses.add(Class.forName(component.getAttribute("class")));
        }

        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Element aoModule : elements("ao")) {
            for (Element task : children(aoModule, "upgradeTask")) {
                tasks.add((ActiveObjectsUpgradeTask) create(Class.forName(task.getTextContent().trim())));
            }
        }
        ao.upgrade(tasks);
        for (Class<?> componentClass : componentClasses) {
            resolve(componentClass);
        }
        for (Element extractor : elements("extractor2")) {
            events.extractors.add((Extractor2) create(Class.forName(extractor.getAttribute("class"))));
        }
        for (Element transformer : elements("transformer")) {
            transformers.add((Transformer) create(Class.forName(transformer.getAttribute("class"))));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: ConfluenceHost <site.json> <port>");
            System.exit(2);
        }
        ConfluenceHost host = new ConfluenceHost(Site.load(new File(args[0])));
        host.start(Integer.parseInt(args[1]));
        System.out.println("Confluence stand-in listening on http://localhost:" + host.getPort());
        host.server.join();
    }

    /** Serves the plugin's REST module and the host pages; port 0 picks a free port. */
    public void start(int port) throws Exception {
        server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(new AuthenticationFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : elements("rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(DefaultResourceConfig.FEATURE_DISABLE_WADL, true);
            config.getSingletons().add(new JacksonJsonProvider());
            config.getResourceFilterFactories().add(new AnonymousAllowedFilterFactory());
            for (Element packageElement : children(rest, "package")) {
                for (Class<?> type : classesIn(packageElement.getTextContent().trim())) {
                    if (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)) {
                        config.getSingletons().add(resolve(type));
                    }
                }
            }
            // Only the numbered version is mapped here, whereas Confluence's REST modules also
            // answer with latest in place of the version.
            String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*";
            context.addServlet(new ServletHolder(new ServletContainer(config)), path);
        }
        context.addServlet(new ServletHolder(new HostPages(this)), "/host/*");
        server.setHandler(context);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public Site getSite() {
        return site;
    }

    public HostEvents getEvents() {
        return events;
    }

    /** The host service, or the plugin component, of the given type. */
    public <T> T getComponent(Class<T> type) {
        return type.cast(resolve(type));
    }

    synchronized Object resolve(Class<?> type) {
        for (Object service : services) {
            if (type.isInstance(service)) {
                return service;
            }
        }
        for (Object component : components.values()) {
            if (type.isInstance(component)) {
                return component;
            }
        }
        for (Class<?> componentClass : componentClasses) {
            if (type.isAssignableFrom(componentClass)) {
                Object component = create(componentClass);
                components.put(componentClass, component);
                return component;
            }
        }
        if (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)) {
            Object resource = create(type);
            components.put(type, resource);
            return resource;
        }
        throw new IllegalStateException("Nothing provides " + type.getName());
    }

    /**
     * Creates an object by its greediest constructor, package-private ones too, as Spring does;
     * actions also get the user accessor and space manager that Confluence sets on them.
     */
    synchronized Object create(Class<?> type) {
        if (!creating.add(type)) {
            throw new IllegalStateException("Dependency cycle at " + type.getName());
        }
        try {
            Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                    .max(Comparator.comparingInt(Constructor::getParameterCount))
                    .orElseThrow(() -> new IllegalStateException("No constructor in " + type));
            constructor.setAccessible(true);
            Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(this::resolve).toArray();
            Object created = constructor.newInstance(arguments);
            for (java.lang.reflect.Method setter : type.getMethods()) {
                // Only these two setters are called after construction; Confluence autowires an
                // action's other setters as well, so an action that depends on any other setter
                // gets nothing here.
                if (setter.getName().equals("setUserAccessor") || setter.getName().equals("setSpaceManager")) {
                    setter.invoke(created, resolve(setter.getParameterTypes()[0]));
                }
            }
            return created;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Could not create " + type.getName(), e);
        } finally {
            creating.remove(type);
        }
    }

    List<Element> elements(String name) {
        return children(descriptor.getDocumentElement(), name);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static List<Class<?>> classesIn(String packageName) throws IOException, ClassNotFoundException, URISyntaxException {
        List<Class<?>> classes = new ArrayList<>();
        String path = packageName.replace('.', '/');
        Enumeration<URL> roots = ConfluenceHost.class.getClassLoader().getResources(path);
        List<String> names = new ArrayList<>();
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("jar")) {
                for (JarEntry entry : Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries())) {
                    if (entry.getName().startsWith(path + "/") && entry.getName().endsWith(".class")) {
                        names.add(entry.getName());
                    }
                }
            } else {
                collect(new File(root.toURI()), path, names);
            }
        }
        for (String name : names) {
            classes.add(Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.')));
        }
        return classes;
    }

    private static void collect(File directory, String path, List<String> names) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, path + "/" + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                names.add(path + "/" + file.getName());
            }
        }
    }

    /** Basic authentication against the site's users; no credentials is an anonymous visitor. */
    private class AuthenticationFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            String authorization = request.getHeader("Authorization");
            ConfluenceUser user = null;
            // Only HTTP Basic credentials sign a request in, and nothing is kept between requests;
            // Confluence also accepts the session cookie set by an earlier login.
            if (authorization != null && authorization.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                        StandardCharsets.UTF_8).split(":", 2);
                user = credentials.length == 2 ? site.authenticate(credentials[0], credentials[1]) : null;
                if (user == null) {
                    ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
            request.setAttribute(Site.REMOTE_USER, user);
            AuthenticatedUserThreadLocal.set(user);
            ActionContext.setContext(new ActionContext(new java.util.HashMap<>()));
            ServletActionContext.setRequest(request);
            try {
                chain.doFilter(servletRequest, servletResponse);
            } finally {
                AuthenticatedUserThreadLocal.reset();
                ActionContext.setContext(null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** As in Confluence's REST: without @AnonymousAllowed an anonymous caller gets 401. */
    private static class AnonymousAllowedFilterFactory implements ResourceFilterFactory {
        @Override
        public List<ResourceFilter> create(com.sun.jersey.api.model.AbstractMethod method) {
            if (method.isAnnotationPresent(AnonymousAllowed.class)
                    || method.getResource().isAnnotationPresent(AnonymousAllowed.class)) {
                return null;
            }
            ContainerRequestFilter filter = request -> {
                if (AuthenticatedUserThreadLocal.get() == null) {
                    throw new WebApplicationException(401);
                }
                return request;
            };
            return Collections.singletonList(new ResourceFilter() {
                @Override
                public ContainerRequestFilter getRequestFilter() {
                    return filter;
                }

                @Override
                public com.sun.jersey.spi.container.ContainerResponseFilter getResponseFilter() {
                    return null;
                }
            });
        }
    }
}
