// Stand-in for Jira's webwork page dispatcher: serves the plugin's webwork1 actions at /secure/<alias>.jspa and renders their views with Velocity.
package standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.CommandDriven;

/**
 * Mapped to *.jspa: /secure/[...]/Alias!command.jspa finds the action of that alias in the descriptor's webwork1 modules,
 * creates it through the plugin's Spring wiring, hands the request parameters to its setters, runs execute() (which runs
 * do<Command>() for a command) and renders the view that the result names, the action as $action, the request as $req
 * and an HTML escaper as $esc. Anonymous requests get the basic auth challenge; roles-required="admin" or "sysadmin"
 * lets only Jira or system administrators in. A response the action already sent (a redirect) or the result "none"
 * renders nothing.
 */
final class ActionServlet extends HttpServlet {
    private final transient Map<String, Element> actions = new HashMap<>();
    private final transient AutowireCapableBeanFactory beanFactory;

    ActionServlet(Element descriptor, AutowireCapableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
        NodeList modules = descriptor.getElementsByTagName("webwork1");
        for (int i = 0; i < modules.getLength(); i++) {
            NodeList actionElements = ((Element) modules.item(i)).getElementsByTagName("action");
            for (int j = 0; j < actionElements.getLength(); j++) {
                Element action = (Element) actionElements.item(j);
                actions.put(action.getAttribute("alias"), action);
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath();
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".jspa".length());
        int bang = name.indexOf('!');
        Element mapping = actions.get(bang < 0 ? name : name.substring(0, bang));
        if (!path.startsWith("/secure/") || mapping == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!"GET".equals(request.getMethod()) && !"POST".equals(request.getMethod())) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        // Every anonymous request is refused with a basic auth challenge in this stub, while Jira
        // lets anonymous users reach actions that need no login.
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (!hasRole(mapping.getAttribute("roles-required"), user)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        ActionContext.setRequest(request);
        ActionContext.setResponse(response);
        Object action;
        String result;
        try {
            action = beanFactory.createBean(Class.forName(mapping.getAttribute("name")));
            setParameters(action, request.getParameterMap());
            if (bang >= 0) {
                ((CommandDriven) action).setCommand(name.substring(bang + 1));
            }
            result = ((Action) action).execute();
        } catch (Exception e) {
            throw new ServletException(e);
        }
        String view = view(mapping, result);
        if (response.isCommitted() || Action.NONE.equals(result)) {
            return;
        }
        if (view == null) {
            throw new ServletException("No view '" + result + "' for the action " + mapping.getAttribute("alias"));
        }
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        context.put("req", request);
        context.put("esc", new StringEscapeUtils());
        String page;
        try {
            page = VelocityViews.render(view.startsWith("/") ? view.substring(1) : view, context);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page);
    }

    private static boolean hasRole(String rolesRequired, ApplicationUser user) {
        GlobalPermissionManager permissions = ComponentAccessor.getGlobalPermissionManager();
        boolean systemAdministrator = permissions.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
        if ("sysadmin".equals(rolesRequired)) {
            return systemAdministrator;
        }
        if ("admin".equals(rolesRequired)) {
            return systemAdministrator || permissions.hasPermission(GlobalPermissionKey.ADMINISTER, user);
        }
        return true;
    }

    private static String view(Element mapping, String result) {
        NodeList views = mapping.getElementsByTagName("view");
        for (int i = 0; i < views.getLength(); i++) {
            Element view = (Element) views.item(i);
            if (view.getAttribute("name").equals(result)) {
                return view.getTextContent().trim();
            }
        }
        return null;
    }

    /** Each parameter goes to the action's setX(String[]), setX(String) or setX of a number or boolean, as webwork does. */
    private static void setParameters(Object action, Map<String, String[]> parameters) throws ReflectiveOperationException {
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            String key = parameter.getKey();
            if (key.isEmpty()) {
                continue;
            }
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Method method : action.getClass().getMethods()) {
                // the base classes' setters (command, errors) are the host's, not the request's
                if (method.getName().equals(setter) && method.getParameterCount() == 1
                        && !method.getDeclaringClass().isAssignableFrom(com.atlassian.jira.web.action.JiraWebActionSupport.class)) {
                    Object value = convert(method.getParameterTypes()[0], parameter.getValue());
                    if (value != null) {
                        method.invoke(action, value);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only setters of String[], String, boolean, int or long, or their wrapper types, get a value
     * in this stub, and a setter of any other type is never called, while webwork converts further
     * types such as double.
     */
    private static Object convert(Class<?> type, String[] values) {
        String value = values.length == 0 ? "" : values[0];
        try {
            if (type == String[].class) {
                return values;
            } else if (type == String.class) {
                return value;
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(value);
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(value.trim());
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(value.trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}
