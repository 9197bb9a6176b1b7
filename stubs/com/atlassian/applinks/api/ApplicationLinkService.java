// Stand-in for the application links API's ApplicationLinkService: the links of the stand-in. The Confluence link
// comes from settings (system properties): confluence.url, and optionally confluence.name; without confluence.url
// there is no Confluence link. Others can be added.
package com.atlassian.applinks.api;

import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationLinkService {
    private final Map<Class<?>, List<ApplicationLink>> links = new ConcurrentHashMap<>();

    public void addApplicationLink(Class<?> applicationType, ApplicationLink link) {
        links.computeIfAbsent(applicationType, type -> new CopyOnWriteArrayList<>()).add(link);
    }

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
        result.addAll(links.getOrDefault(applicationType, new ArrayList<>()));
        return result;
    }
}
