// Stand-in for Jira's PortalPage: a dashboard (name, owner, layout, share permissions), built with its Builder.
package com.atlassian.jira.portal;

import com.atlassian.gadgets.dashboard.Layout;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.favourites.FavouritesManager;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;

public class PortalPage {
    public static final String ENTITY_TYPE = "PortalPage";

    private final Long id;
    private final String name;
    private final String description;
    private final ApplicationUser owner;
    private final Layout layout;
    private final SharedEntity.SharePermissions permissions;
    private final Long version;
    private final boolean systemDefaultPortalPage;

    public PortalPage(Long id, String name, String description, ApplicationUser owner, Layout layout,
                      SharedEntity.SharePermissions permissions, Long version, boolean systemDefaultPortalPage) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.owner = owner;
        this.layout = layout == null ? Layout.AA : layout;
        this.permissions = permissions == null ? new SharedEntity.SharePermissions(Collections.emptySet()) : permissions;
        this.version = version;
        this.systemDefaultPortalPage = systemDefaultPortalPage;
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

    public ApplicationUser getOwner() {
        return owner;
    }

    public String getOwnerUserName() {
        return owner == null ? null : owner.getUsername();
    }

    public Layout getLayout() {
        return layout;
    }

    public SharedEntity.SharePermissions getPermissions() {
        return permissions;
    }

    public Long getVersion() {
        return version;
    }

    public boolean isSystemDefaultPortalPage() {
        return systemDefaultPortalPage;
    }

    /** How many users have this dashboard among their favourites. */
    public Long getFavouriteCount() {
        // This stub counts live through the FavouritesManager; Jira's PortalPage carries the count
        // as a field set through its Builder.
        return ComponentAccessor.getComponent(FavouritesManager.class).getFavouriteCount(ENTITY_TYPE, id);
    }

    /**
     * This Builder sets id, version and the system-default flag only by copying a page in
     * portalPage(...); Jira's Builder has its own setters for them.
     */
    public static class Builder {
        private Long id;
        private String name;
        private String description;
        private ApplicationUser owner;
        private Layout layout;
        private SharedEntity.SharePermissions permissions;
        private Long version;
        private boolean systemDefaultPortalPage;

        public Builder portalPage(PortalPage page) {
            id = page.id;
            name = page.name;
            description = page.description;
            owner = page.owner;
            layout = page.layout;
            permissions = page.permissions;
            version = page.version;
            systemDefaultPortalPage = page.systemDefaultPortalPage;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder owner(ApplicationUser owner) {
            this.owner = owner;
            return this;
        }

        public Builder layout(Layout layout) {
            this.layout = layout;
            return this;
        }

        public Builder permissions(SharedEntity.SharePermissions permissions) {
            this.permissions = permissions;
            return this;
        }

        public PortalPage build() {
            return new PortalPage(id, name, description, owner, layout, permissions, version, systemDefaultPortalPage);
        }
    }
}
