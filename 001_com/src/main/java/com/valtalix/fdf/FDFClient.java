/*
 * Wraps the native FDF calls in one process-wide client: the static instance is made when the
 * class loads, and the private constructor keeps it the only one. init and shutdown pass the
 * native status to FDFExceptionHandler.handleClient, so any status other than 1 becomes an
 * FDFException. setProperty and getVersion return the native results unchecked.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.exception.FDFException;
import com.valtalix.fdf.exception.FDFExceptionHandler;
import com.valtalix.fdf.type.FDFState;

/**
 * The FDF library's client, one per JVM. Properties must be set before init.
 */
public class FDFClient
{
    private static final FDFClient instance = new FDFClient();

    private FDFClient() {}

    public static FDFClient getInstance()
    {
        return instance;
    }

    public static String getVersion()
    {
        return NativeFDF.FDFGetVersion();
    }

    public void setProperty(String key, String value)
    {
        NativeFDF.FDFSetProperty(key, value);
    }

    public void init(FDFState fdfState) throws FDFException
    {
        FDFExceptionHandler.handleClient(NativeFDF.FDFInit(fdfState));
    }

    public void shutdown() throws FDFException
    {
        FDFExceptionHandler.handleClient(NativeFDF.FDFShutdown());
    }

    public FDFTransaction newTransaction()
    {
        return new FDFTransaction();
    }
}
