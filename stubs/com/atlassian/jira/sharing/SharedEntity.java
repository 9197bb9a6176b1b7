// Stand-in for Jira's SharedEntity: only the set of share permissions of a shared entity.
package com.atlassian.jira.sharing;

import com.atlassian.jira.sharing.type.ShareType;

import java.util.Set;

public interface SharedEntity {
    final class SharePermissions {
        private final Set<SharePermission> permissions;

        public SharePermissions(Set<SharePermission> permissions) {
            this.permissions = permissions;
        }

        public Set<SharePermission> getPermissionSet() {
            return permissions;
        }

        public boolean isEmpty() {
            return permissions.isEmpty();
        }

        public boolean isPrivate() {
            return permissions.isEmpty();
        }

        public boolean isGlobal() {
            return hasType(ShareType.Name.GLOBAL);
        }

        public boolean isAuthenticated() {
            return hasType(ShareType.Name.AUTHENTICATED);
        }

        private boolean hasType(ShareType.Name type) {
            return permissions.stream().anyMatch(permission -> type.equals(permission.getType()));
        }
    }
}
