/*
 * Declares the native entry points for global setup and shutdown, properties, version, cache
 * flushing, statistics and transactions. Most return an int status code that callers such as the
 * transaction wrapper pass to the exception handler. The JNI library itself is loaded by the
 * parent class's static block.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.type.FDFState;
import com.valtalix.fdf.type.FDFStatistics;

public class NativeFDF extends NativeObject
{
    public static final native int FDFLoadProperties(String fileName);

    public static final native void FDFSetProperty(String key, String value);

    public static final native int FDFInit(FDFState fdfState);

    public static final native int FDFShutdown();

    public static final native String FDFGetVersion();

    public static final native String FDFGetProperty(String key, String def);

    public static final native int FDFFlushCache();

    public static final native int FDFGetStats(FDFStatistics buffer);

    public static final native int FDFTransactionStart();

    public static final native int FDFTransactionCommit();

    public static final native int FDFTransactionRollback();
}
