// Stand-in for Jira's FavouritesManager: each user's favourite dashboards, in memory, as an ordered list of ids.
package com.atlassian.jira.favourites;

import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouritesManager {
    private final Map<String, List<Long>> favourites = new HashMap<>();

    /**
     * Checks no permission, unlike Jira, which throws PermissionException when the user may not
     * see the entity.
     */
    public synchronized void addFavourite(ApplicationUser user, PortalPage entity) {
        List<Long> ids = favourites.computeIfAbsent(key(user, PortalPage.ENTITY_TYPE), k -> new ArrayList<>());
        if (!ids.contains(entity.getId())) {
            ids.add(entity.getId());
        }
    }

    public synchronized Collection<Long> getFavouriteIds(ApplicationUser user, String entityType) {
        return new ArrayList<>(favourites.getOrDefault(key(user, entityType), new ArrayList<>()));
    }

    /** Moves the entity one place towards the start of the user's favourites. */
    public synchronized void increaseFavouriteSequence(ApplicationUser user, PortalPage entity) throws PermissionException {
        // Never throws here, unlike Jira, which throws PermissionException when the user may not
        // see the entity.
        move(user, entity, -1);
    }

    /** Moves the entity one place towards the end of the user's favourites. */
    public synchronized void decreaseFavouriteSequence(ApplicationUser user, PortalPage entity) throws PermissionException {
        move(user, entity, 1);
    }

    public synchronized Long getFavouriteCount(String entityType, Long entityId) {
        return favourites.entrySet().stream()
                .filter(entry -> entry.getKey().endsWith("/" + entityType) && entry.getValue().contains(entityId)).count();
    }

    private void move(ApplicationUser user, PortalPage entity, int offset) {
        List<Long> ids = favourites.getOrDefault(key(user, PortalPage.ENTITY_TYPE), new ArrayList<>());
        int position = ids.indexOf(entity.getId());
        int target = position + offset;
        if (position >= 0 && target >= 0 && target < ids.size()) {
            ids.add(target, ids.remove(position));
        }
    }

    private static String key(ApplicationUser user, String entityType) {
        return (user == null ? "" : user.getKey()) + "/" + entityType;
    }
}
