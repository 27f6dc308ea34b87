package com.valtalix.fdf.exception;

/**
 * Turns the native status codes into exceptions: 1 is success, any other code throws.
 */
public class FDFExceptionHandler {

    public static void handleContainer(int ret) throws FDFContainerException {
        if (ret != 1) {
            throw new FDFContainerException("FDF container operation failed with status " + ret);
        }
    }

    public static void handleClient(int ret) throws FDFException {
        if (ret != 1) {
            throw new FDFException("FDF operation failed with status " + ret);
        }
    }
}
