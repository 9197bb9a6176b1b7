// Stand-in for Jira's (crowd's) Group: a group known by its name.
package com.atlassian.crowd.embedded.api;

public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Group && ((Group) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
