// Stand-in for Jira's I18nHelper: the texts of one locale from the plugin's i18n resource bundle (the <resource type="i18n"> of atlassian-plugin.xml); the host's own texts that the plugin reads; another key is answered with the key itself.
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.i18n.CachingI18nFactory;
import com.atlassian.jira.user.ApplicationUser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class I18nHelper {
    /** The host's own texts that the plugin reads (a field name comes in at {0}). */
    private static final Map<String, String> HOST_TEXTS = new HashMap<>();

    static {
        HOST_TEXTS.put("issue.field.required", "{0} is required.");
        HOST_TEXTS.put("common.words.create", "Create");
        HOST_TEXTS.put("issue.field.status", "Status");
        HOST_TEXTS.put("viewworkflow.view.title", "View Workflow");
    }

    private final ResourceBundle bundle;

    public I18nHelper(Locale locale) {
        this.bundle = loadBundle(locale);
    }

    public ResourceBundle getResourceBundle() {
        return bundle;
    }

    public String getText(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : HOST_TEXTS.getOrDefault(key, key);
    }

    public String getUnescapedText(String key) {
        return getText(key);
    }

    private static ResourceBundle loadBundle(Locale locale) {
        String location = bundleLocation();
        if (location != null) {
            try {
                return ResourceBundle.getBundle(location.replace('/', '.'), locale, I18nHelper.class.getClassLoader());
            } catch (MissingResourceException e) {
                // no bundle at the location: no texts
            }
        }
        return new java.util.ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[0][];
            }
        };
    }

    /** The location of the first i18n resource that the plugin descriptor names, or null. */
    private static String bundleLocation() {
        try (InputStream descriptor = I18nHelper.class.getResourceAsStream("/atlassian-plugin.xml")) {
            if (descriptor == null) {
                return null;
            }
            NodeList resources = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
                    .getDocumentElement().getElementsByTagName("resource");
            for (int i = 0; i < resources.getLength(); i++) {
                Element resource = (Element) resources.item(i);
                if ("i18n".equals(resource.getAttribute("type")) && !resource.getAttribute("location").isEmpty()) {
                    return resource.getAttribute("location");
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Hands out the helper of a user's or a locale's texts. */
    public static class BeanFactory {
        public I18nHelper getInstance(ApplicationUser user) {
            return getInstance(ComponentAccessor.getLocaleManager().getLocaleFor(user));
        }

        public I18nHelper getInstance(Locale locale) {
            return ComponentAccessor.getComponent(CachingI18nFactory.class).getInstance(locale);
        }
    }
}
