// Stand-in for Crowd's UserWithAttributes: a user with the attributes it had when it was read.
package com.atlassian.crowd.embedded.api;

import java.util.HashMap;
import java.util.Map;

public class UserWithAttributes extends User {
    private final Map<String, String> attributes;

    public UserWithAttributes(String name, Map<String, String> attributes) {
        super(name);
        this.attributes = new HashMap<>(attributes);
    }

    public String getValue(String key) {
        return attributes.get(key);
    }
}
