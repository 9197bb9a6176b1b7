// Stand-in for Crowd's User: a user of a directory, known by its name.
package com.atlassian.crowd.embedded.api;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
