/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.internal.license;

public enum LicenseType {
    ENTERPRISE
}
