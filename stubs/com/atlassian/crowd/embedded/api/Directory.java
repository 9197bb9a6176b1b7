// Stand-in for Crowd's Directory: a user directory as the stand-in lists it.
package com.atlassian.crowd.embedded.api;

public class Directory {
    private final Long id;
    private final String name;
    private final String description;
    private final boolean active;
    private final boolean synchronisable;

    /** synchronisable: whether the directory mirrors a remote one whose cache can be synchronised. */
    public Directory(Long id, String name, String description, boolean active, boolean synchronisable) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.active = active;
        this.synchronisable = synchronisable;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSynchronisable() {
        return synchronisable;
    }
}
