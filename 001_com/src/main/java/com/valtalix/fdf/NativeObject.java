/*
 * Loads the JNI library once, when the first native wrapper class extending this class is
 * initialized.
 */
package com.valtalix.fdf;

public class NativeObject
{
    /**
     * Lookup order for the name is the environment variable, then the system property, then this
     * default.
     */
    private static String FDF_JNI_LIB_NAME = "zsjni";

    static {

        try {
            if (System.getenv("FDF_JNI_LIB_NAME") != null) {
                FDF_JNI_LIB_NAME = System.getenv("FDF_JNI_LIB_NAME");
            } else if (System.getProperty("FDF_JNI_LIB_NAME") != null) {
                FDF_JNI_LIB_NAME = System.getProperty("FDF_JNI_LIB_NAME");
            }
            System.loadLibrary(FDF_JNI_LIB_NAME);
        } catch (Exception ex) {
            //pass
        }
    }
}
