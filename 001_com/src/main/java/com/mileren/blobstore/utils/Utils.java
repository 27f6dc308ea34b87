package com.mileren.blobstore.utils;

import java.io.File;

public class Utils {

    /**
     * Runs the command, split on white space, in dir and waits for it. Returns its exit code.
     */
    public static int runCommand(String command, File dir) throws Exception {
        return Runtime.getRuntime().exec(command, null, dir).waitFor();
    }
}
