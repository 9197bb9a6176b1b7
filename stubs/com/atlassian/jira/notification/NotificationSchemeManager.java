// Stand-in for Jira's NotificationSchemeManager: schemes are "NotificationScheme" rows, entries "Notification" rows (id, scheme, eventTypeId, type, parameter).
package com.atlassian.jira.notification;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.scheme.AbstractSchemeManager;

import java.util.List;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class NotificationSchemeManager extends AbstractSchemeManager {
    public NotificationSchemeManager() {
        super("NotificationScheme", "Notification");
    }

    /** The entry with this id, or null. */
    public GenericValue getEntity(Long id) throws GenericEntityException {
        List<GenericValue> found = rows("Notification", "id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    public void deleteEntity(Long id) throws GenericEntityException {
        GenericValue entity = getEntity(id);
        if (entity != null) {
            ComponentAccessor.getComponent(DelegatorInterface.class).removeValue(entity);
        }
    }
}
