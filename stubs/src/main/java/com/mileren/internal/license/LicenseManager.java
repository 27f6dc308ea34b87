/* Stand-in for the host's licence check. It can validate no licence, so it always refuses. */
package com.mileren.internal.license;

public class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public void validate(String feature, LicenseType licenseType) {
        throw new SecurityException("No valid " + licenseType + " licence for [ " + feature + " ]");
    }
}
