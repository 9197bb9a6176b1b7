// Stand-in for Jira's AvatarService: the avatars set for users, in memory; a user without one has the default avatar (id 0).
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AvatarService {
    private final Map<String, Avatar> avatarsByUserKey = new ConcurrentHashMap<>();
    private final Avatar defaultAvatar = new Avatar(0L);

    public void setAvatar(ApplicationUser user, Avatar avatar) {
        avatarsByUserKey.put(user.getKey(), avatar);
    }

    /** The avatar of the avatar user as the remote user sees it. */
    public Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        return avatarUser == null ? defaultAvatar : avatarsByUserKey.getOrDefault(avatarUser.getKey(), defaultAvatar);
    }
}
