// Stand-in for UPM's PluginLicense: the licence of an app, as the licence manager reports it.
package com.atlassian.upm.api.license.entity;

import java.util.Date;

public interface PluginLicense {
    boolean isValid();

    boolean isEvaluation();

    Date getExpiryDate();

    String getRawLicense();
}
