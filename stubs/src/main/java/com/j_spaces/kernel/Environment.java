/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.j_spaces.kernel;

public class Environment {

    /**
     * The system property com.gs.home, else the working directory.
     */
    public static String getHomeDirectory() {
        return System.getProperty("com.gs.home", System.getProperty("user.dir"));
    }
}
