// Stand-in for UPM's PluginLicenseManager: the stand-in host holds no licence for any app.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

public class PluginLicenseManager {
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
