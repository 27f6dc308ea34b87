/*
 * Declares the native calls behind the container enumerator: start, fetch the next entry into a
 * caller-supplied object, and finish. None of them takes an enumeration handle.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.type.EnumerationProperty;
import com.valtalix.fdf.type.FDFEntry;

public class NativeFDFEnumerator extends NativeObject
{
    public static final native int FDFEnumerateContainerObjects(
            long containerId, EnumerationProperty enumerationProperty);

    public static final native int FDFNextEnumeratedObject(FDFEntry entry);

    public static final native int FDFFinishEnumeration();
}
