// Stand-in for Jira's plugin system and web container: the start of the plugin in the stand-in host.
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.session.currentusers.JiraUserSessionTracker;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParamProvider;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCFullyManagedComponentProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.BeansException;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import webwork.action.ActionContext;

/**
 * Does the host's part: seeds one Jira administrator, creates the plugin's components with Spring
 * from their annotations (host types come from ComponentAccessor), reads atlassian-plugin.xml,
 * registers its workflow modules, and serves its REST modules through Jersey 1 in Jetty on 127.0.0.1
 * under /jira/rest/path/version/ and its webwork1 actions under /jira/secure/, with HTTP basic auth
 * against the stand-in's users and the descriptor's servlet filters before and after the login.
 */
public final class JiraStandIn {
    public static final String ADMIN_NAME = "admin";
    public static final String ADMIN_PASSWORD = "admin";
    public static final String ADMIN_GROUP = "jira-administrators";

    private final Server server;
    private final AnnotationConfigApplicationContext context;

    private JiraStandIn(Server server, AnnotationConfigApplicationContext context) {
        this.server = server;
        this.context = context;
    }

    public static void main(String[] args) throws Exception {
        JiraStandIn host = start(Integer.getInteger("jira.port", 2990));
        System.out.println("Jira stand-in serves the plugin at http://127.0.0.1:" + host.getPort() + "/jira/rest/ (user "
                + ADMIN_NAME + ", password " + ADMIN_PASSWORD + ")");
        host.server.join();
    }

    /** Starts the plugin in the stand-in host on the port (0: any free port). */
    public static JiraStandIn start(int port) throws Exception {
        seedAdministrator();
        Element descriptor = readDescriptor();
        String pluginKey = descriptor.getAttribute("key");
        Element info = (Element) descriptor.getElementsByTagName("plugin-info").item(0);
        Element vendor = (Element) info.getElementsByTagName("vendor").item(0);
        Plugin plugin = new Plugin(pluginKey, descriptor.getAttribute("name"),
                new PluginInformation(text(info, "version"), vendor.getAttribute("name")));
        ComponentAccessor.getPluginAccessor().addPlugin(plugin);

        // The plugin's components come from their annotations, the plugin's code lies in the package of its key
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(new HostBeanFactory());
        context.scan(pluginKey);
        context.refresh();
        // The host makes the workflow functions, filters and other modules through the same wiring
        AutowireCapableBeanFactory beanFactory = context.getAutowireCapableBeanFactory();
        ComponentAccessor.putComponent(AutowireCapableBeanFactory.class, beanFactory);
        addWorkflowModules(descriptor, plugin);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/jira");
        addServletFilters(handler, descriptor, beanFactory, true);
        handler.addFilter(new FilterHolder(new BasicAuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        addServletFilters(handler, descriptor, beanFactory, false);
        NodeList rests = descriptor.getElementsByTagName("rest");
        for (int i = 0; i < rests.getLength(); i++) {
            Element rest = (Element) rests.item(i);
            List<String> packages = new ArrayList<>();
            NodeList packageElements = rest.getElementsByTagName("package");
            for (int j = 0; j < packageElements.getLength(); j++) {
                packages.add(packageElements.item(j).getTextContent().trim());
            }
            ResourceConfig config = new PackagesResourceConfig(packages.toArray(new String[0]));
            config.getSingletons().add(new JacksonJaxbJsonProvider());
            config.getSingletons().add(new MultipartFormParamProvider());
            // Only the given version is mapped here, while the REST plugin module also serves each
            // module under the version alias latest.
            handler.addServlet(new ServletHolder(new RestServlet(config, new SpringProviderFactory(context, pluginKey))),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        handler.addServlet(new ServletHolder(new ActionServlet(descriptor, beanFactory)), "*.jspa");
        server.setHandler(handler);
        server.start();
        int actualPort = connector.getLocalPort();
        ComponentAccessor.getApplicationProperties().setText("jira.baseurl", "http://127.0.0.1:" + actualPort + "/jira");
        return new JiraStandIn(server, context);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The plugin's component of this type, as the plugin system holds it. */
    public <T> T getComponent(Class<T> type) {
        return context.getBean(type);
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
    }

    private static void seedAdministrator() {
        UserManager userManager = ComponentAccessor.getUserManager();
        if (userManager.getUserByName(ADMIN_NAME) == null) {
            ApplicationUser admin = new ApplicationUser(ADMIN_NAME, "Administrator", "admin@example.com");
            userManager.addUser(admin, ADMIN_PASSWORD);
            Group group = ComponentAccessor.getGroupManager().createGroup(ADMIN_GROUP);
            ComponentAccessor.getGroupManager().addUserToGroup(admin, group);
            ComponentAccessor.getGlobalPermissionManager().addPermission(GlobalPermissionKey.ADMINISTER, ADMIN_GROUP);
            ComponentAccessor.getGlobalPermissionManager().addPermission(GlobalPermissionKey.SYSTEM_ADMIN, ADMIN_GROUP);
        }
    }

    private static Element readDescriptor() throws Exception {
        try (InputStream stream = JiraStandIn.class.getResourceAsStream("/atlassian-plugin.xml")) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
        }
    }

    /**
     * One module descriptor for each workflow condition, validator and function of the descriptor, with its factory and
     * templates, and for each issue tab panel, with its class and templates.
     */
    private static void addWorkflowModules(Element descriptor, Plugin plugin) throws ClassNotFoundException {
        for (Element module : children(descriptor)) {
            String key = module.getAttribute("key");
            String name = module.getAttribute("name");
            NodeList descriptions = module.getElementsByTagName("description");
            String description = descriptions.getLength() == 0 ? null : descriptions.item(0).getTextContent().trim();
            NodeList factories = module.getElementsByTagName(module.getTagName() + "-factory-class");
            Class<?> factory = factories.getLength() == 0 ? null : Class.forName(factories.item(0).getTextContent().trim());
            Map<String, String> resources = new HashMap<>();
            NodeList resourceElements = module.getElementsByTagName("resource");
            for (int i = 0; i < resourceElements.getLength(); i++) {
                Element resource = (Element) resourceElements.item(i);
                resources.put(resource.getAttribute("name"), resource.getAttribute("location"));
            }
            switch (module.getTagName()) {
                case "workflow-condition":
                    plugin.addModuleDescriptor(new WorkflowConditionModuleDescriptor(plugin, key, name, description,
                            Class.forName(text(module, "condition-class")), factory, resources));
                    break;
                case "workflow-validator":
                    plugin.addModuleDescriptor(new WorkflowValidatorModuleDescriptor(plugin, key, name, description,
                            Class.forName(text(module, "validator-class")), factory, resources));
                    break;
                case "workflow-function":
                    plugin.addModuleDescriptor(new WorkflowFunctionModuleDescriptor(plugin, key, name, description,
                            Class.forName(text(module, "function-class")), factory, resources));
                    break;
                case "issue-tabpanel":
                    plugin.addModuleDescriptor(new IssueTabPanelModuleDescriptor(plugin, key, name, description,
                            Class.forName(module.getAttribute("class")), resources));
                    break;
                // Modules of any other kind, such as web items, web resources or servlets, get no
                // descriptor in this stub, while the plugin system enables every module of the
                // descriptor.
                default:
            }
        }
    }

    /** The descriptor's servlet filters, made through the plugin's wiring: those before the login, or the others. */
    private static void addServletFilters(ServletContextHandler handler, Element descriptor, AutowireCapableBeanFactory beanFactory,
            boolean beforeLogin) throws ClassNotFoundException {
        for (Element module : children(descriptor)) {
            // Every location other than before-login runs after the login here, in descriptor
            // order, while in Jira an after-encoding filter runs before the login and the filters
            // of one location are ordered by their weight.
            if (module.getTagName().equals("servlet-filter") && beforeLogin == module.getAttribute("location").equals("before-login")) {
                Filter filter = (Filter) beanFactory.createBean(Class.forName(module.getAttribute("class")));
                NodeList patterns = module.getElementsByTagName("url-pattern");
                List<Pattern> paths = new ArrayList<>();
                for (int i = 0; i < patterns.getLength(); i++) {
                    paths.add(Pattern.compile(("\\Q" + patterns.item(i).getTextContent().trim() + "\\E").replace("*", "\\E.*\\Q")));
                }
                // Only direct requests pass through the filter here, because the module's
                // dispatcher elements are ignored, while the plugin system also applies a filter
                // to the forwards, includes or error dispatches that those elements name.
                handler.addFilter(new FilterHolder(new UrlPatternFilter(filter, paths)), "/*", EnumSet.of(DispatcherType.REQUEST));
            }
        }
    }

    /** A plugin's servlet filter on its url-patterns, where a * stands for any text, also inside the path. */
    static class UrlPatternFilter implements Filter {
        private final Filter filter;
        private final List<Pattern> paths;

        UrlPatternFilter(Filter filter, List<Pattern> paths) {
            this.filter = filter;
            this.paths = paths;
        }

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
            // The container's config is passed on, so the filter never sees the module's
            // init-param elements, unlike in the plugin system, which hands them to the filter.
            filter.init(filterConfig);
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            String path = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
            if (paths.stream().anyMatch(pattern -> pattern.matcher(path).matches())) {
                filter.doFilter(request, response, chain);
            } else {
                chain.doFilter(request, response);
            }
        }

        @Override
        public void destroy() {
            filter.destroy();
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** Plugin beans first; a type that the plugin doesn't hold is the host's, from ComponentAccessor. */
    static class HostBeanFactory extends DefaultListableBeanFactory {
        @Override
        public Object doResolveDependency(DependencyDescriptor descriptor, String beanName, Set<String> autowiredBeanNames,
                TypeConverter typeConverter) throws BeansException {
            try {
                return super.doResolveDependency(descriptor, beanName, autowiredBeanNames, typeConverter);
            } catch (NoSuchBeanDefinitionException e) {
                Object component = ComponentAccessor.getComponent(descriptor.getDependencyType());
                if (component == null) {
                    throw e;
                }
                return component;
            }
        }
    }

    /** Jersey asks Spring for the plugin's resources, so that they are autowired like the rest of the plugin. */
    static class SpringProviderFactory implements IoCComponentProviderFactory {
        private final AnnotationConfigApplicationContext context;
        private final String pluginPackage;

        SpringProviderFactory(AnnotationConfigApplicationContext context, String pluginPackage) {
            this.context = context;
            this.pluginPackage = pluginPackage;
        }

        @Override
        public IoCComponentProvider getComponentProvider(Class<?> type) {
            return getComponentProvider(null, type);
        }

        @Override
        public IoCComponentProvider getComponentProvider(ComponentContext componentContext, final Class<?> type) {
            if (!type.getName().startsWith(pluginPackage)) {
                return null;
            }
            return new IoCFullyManagedComponentProvider() {
                @Override
                public ComponentScope getScope() {
                    return ComponentScope.PerRequest;
                }

                @Override
                public Object getInstance() {
                    return context.getAutowireCapableBeanFactory().createBean(type);
                }
            };
        }
    }

    /** A REST module: anonymous requests get 401, as no resource of the plugin allows them. */
    static class RestServlet extends ServletContainer {
        private final transient IoCComponentProviderFactory providerFactory;

        RestServlet(ResourceConfig config, IoCComponentProviderFactory providerFactory) {
            super(config);
            this.providerFactory = providerFactory;
        }

        @Override
        protected void initiate(ResourceConfig config, WebApplication application) {
            application.initiate(config, providerFactory);
        }

        @Override
        public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            if (user == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // the host's session tracker notes the HTTP session of each logged-in request
            JiraUserSessionTracker.getInstance().add(request.getSession(), user.getName(), request.getRemoteAddr());
            super.service(request, response);
        }
    }

    /** Logs the user of an HTTP basic Authorization header in for the request; wrong credentials get 401. */
    static class BasicAuthFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            String header = httpRequest.getHeader("Authorization");
            ApplicationUser user = null;
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = credentials.indexOf(':');
                user = colon < 0 ? null : ComponentAccessor.getUserManager().authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
                if (user == null) {
                    httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
            if (header == null && httpRequest.getSession(false) != null) {
                // the user who logged in to the session earlier (a switch of user, a token login)
                Object principal = httpRequest.getSession(false).getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
                user = principal instanceof ApplicationUser ? (ApplicationUser) principal : null;
            }
            authenticationContext.setLoggedInUser(user);
            ExecutingHttpRequest.set(httpRequest);
            ActionContext.setRequest(httpRequest);
            ActionContext.setResponse(httpResponse);
            try {
                chain.doFilter(request, response);
            } finally {
                authenticationContext.setLoggedInUser(null);
                ExecutingHttpRequest.set(null);
                ActionContext.setRequest(null);
                ActionContext.setResponse(null);
            }
        }

        @Override
        public void destroy() {
        }
    }
}
