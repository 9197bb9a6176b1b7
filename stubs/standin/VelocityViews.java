// Part of the stand-in host: the one Velocity 1.7 engine that renders the plugin's templates from the classpath, for pages, tab panels and workflow modules.
package standin;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public final class VelocityViews {
    private static VelocityEngine velocity;

    private VelocityViews() {
    }

    /** The template at that classpath location (UTF-8) rendered with these values. */
    public static String render(String location, Map<String, ?> values) {
        StringWriter html = new StringWriter();
        engine().mergeTemplate(location, "UTF-8", new VelocityContext(new HashMap<String, Object>(values)), html);
        return html.toString();
    }

    private static synchronized VelocityEngine engine() {
        if (velocity == null) {
            Properties properties = new Properties();
            properties.setProperty("resource.loader", "class");
            properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            properties.setProperty("input.encoding", "UTF-8");
            // Velocity logs through log4j's logger "velocity", not into a file of its own
            properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
            properties.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
            VelocityEngine engine = new VelocityEngine();
            engine.init(properties);
            velocity = engine;
        }
        return velocity;
    }
}
