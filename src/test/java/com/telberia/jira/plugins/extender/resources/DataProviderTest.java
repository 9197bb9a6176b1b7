/*
 * Checks the JSON that the plugin's web resource data provider writes for a page. The provider
 * class is read from the plugin descriptor and built by the host's Spring bean factory, so it gets
 * its dependencies injected as the host would inject them. The test sets an application property
 * and the logged-in user, writes the provider's data into a string, parses it and compares its
 * fields. It then logs in a newly added user to see the administrator flag change. The logged-in
 * user is cleared before the host stops.
 */
package com.telberia.jira.plugins.extender.resources;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.webresource.api.data.WebResourceDataProvider;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

import standin.TestHost;

public class DataProviderTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(false);
    }

    @AfterClass
    public static void stop() throws Exception {
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
        TestHost.stop();
    }

    @Test
    public void webResourceDataDescribesTheSettingsAndTheUser() throws Exception {
        WebResourceDataProvider provider = descriptorDataProvider();
        // The watermark setting is stored as the text "false" and is expected back as the JSON
        // boolean false.
        ComponentAccessor.getApplicationProperties().setText("com.telberia.jira.plugins.extender.export.watermark", "false");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        JSONObject data = write(provider);
        assertEquals(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"), data.getString("baseUrl"));
        // Joining the four values into one string lets a single assertion show all of them
        // whenever any one differs.
        assertEquals("true false 70 false", data.getBoolean("isJiraAdministrator") + " " + data.getBoolean("watermark") + " "
                + data.getInt("libraryLimit") + " " + data.getBoolean("isJiraSoftwareExist"));
        assertEquals(true, data.getBoolean("issueTransitionsQuickLinks"));

        // A user added with no further setup is expected to lack administrator rights, so the same
        // provider must work out the flag for whoever is logged in at each write.
        ComponentAccessor.getUserManager().addUser(new ApplicationUser("jdoe", "John Doe", "jdoe@example.com"), "secret");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("jdoe"));
        assertEquals(false, write(provider).getBoolean("isJiraAdministrator"));
    }

    /** The data provider of the descriptor's web resource, made as the host makes it. */
    private static WebResourceDataProvider descriptorDataProvider() throws Exception {
        try (InputStream descriptor = DataProviderTest.class.getResourceAsStream("/atlassian-plugin.xml")) {
            // Only the first data element of the descriptor is read, and its class attribute names
            // the provider class to load.
            Element data = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
                    .getElementsByTagName("data").item(0);
            return (WebResourceDataProvider) ComponentAccessor.getComponent(AutowireCapableBeanFactory.class)
                    .createBean(Class.forName(data.getAttribute("class")));
        }
    }

    private static JSONObject write(WebResourceDataProvider provider) throws Exception {
        StringWriter json = new StringWriter();
        // get() returns content that writes itself to a Writer; collecting it in a StringWriter
        // gives the JSON text that is parsed below.
        provider.get().write(json);
        return new JSONObject(json.toString());
    }
}
