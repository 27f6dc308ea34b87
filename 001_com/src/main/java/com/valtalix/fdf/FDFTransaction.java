/*
 * Starts, commits or rolls back a transaction through native calls, handing each return code to
 * the client-level handler. The protected constructor limits creation to this package and
 * subclasses.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.exception.FDFException;
import com.valtalix.fdf.exception.FDFExceptionHandler;

public class FDFTransaction
{
    protected FDFTransaction() {}

    public void start() throws FDFException
    {
        int ret = NativeFDF.FDFTransactionStart();
        FDFExceptionHandler.handleClient(ret);
    }

    public void commit() throws FDFException
    {
        int ret = NativeFDF.FDFTransactionCommit();
        FDFExceptionHandler.handleClient(ret);
    }

    public void rollback() throws FDFException
    {
        int ret = NativeFDF.FDFTransactionRollback();
        FDFExceptionHandler.handleClient(ret);
    }
}
