// Stand-in for Jira's SharePermissionImpl: one share permission (type, two parameters, rights).
package com.atlassian.jira.sharing;

import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.sharing.type.ShareType;

public class SharePermissionImpl implements SharePermission {
    private final Long id;
    private final ShareType.Name type;
    private final String param1;
    private final String param2;
    private final ShareRights rights;

    public SharePermissionImpl(ShareType.Name type, String param1, String param2, ShareRights rights) {
        this(null, type, param1, param2, rights);
    }

    public SharePermissionImpl(Long id, ShareType.Name type, String param1, String param2, ShareRights rights) {
        this.id = id;
        this.type = type;
        this.param1 = param1;
        this.param2 = param2;
        this.rights = rights == null ? ShareRights.VIEW : rights;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public ShareType.Name getType() {
        return type;
    }

    @Override
    public String getParam1() {
        return param1;
    }

    @Override
    public String getParam2() {
        return param2;
    }

    @Override
    public boolean isView() {
        return true;
    }

    @Override
    public boolean isEdit() {
        return rights == ShareRights.VIEW_EDIT;
    }
}
