// Stand-in for the application links API's ApplicationLinkService: the links of the stand-in. The Confluence link
// comes from settings (system properties): confluence.url, and optionally confluence.name; without confluence.url
// there is no Confluence link.
package com.atlassian.applinks.api;

import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ApplicationLinkService {
    public Iterable<ApplicationLink> getApplicationLinks(Class<?> applicationType) {
        List<ApplicationLink> result = new ArrayList<>();
        if (applicationType == ConfluenceApplicationType.class) {
            String url = System.getProperty("confluence.url");
            if (url != null && !url.trim().isEmpty()) {
                String id = UUID.nameUUIDFromBytes(url.trim().getBytes(StandardCharsets.UTF_8)).toString();
                result.add(new ApplicationLink(new ApplicationId(id), System.getProperty("confluence.name", "Confluence"),
                        URI.create(url.trim()), true));
            }
        }
        return result;
    }
}
