/*
 * Wraps a native enumeration of the objects in one container. begin() starts it with the container
 * id and an optional property. The inner iterator then pulls entries one at a time until next()
 * yields null, and finish() ends the enumeration. The native calls take no enumeration handle, so
 * the begin, next, finish sequence acts on state kept on the native side.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.exception.FDFContainerException;
import com.valtalix.fdf.exception.FDFExceptionHandler;
import com.valtalix.fdf.type.EnumerationProperty;
import com.valtalix.fdf.type.FDFEntry;

public class FDFEnumerator
{
    private long containerId ;

    private EnumerationProperty enumerationProperty ;

    private FDFIterator iterator = new FDFIterator();

    public EnumerationProperty getEnumerationProperty()
    {
        return enumerationProperty;
    }

    public void setEnumerationProperty(
            EnumerationProperty enumerationProperty)
    {
        this.enumerationProperty = enumerationProperty ;
    }
    
    public FDFIterator getIterator()
    {
        return iterator;
    }

    protected FDFEnumerator(long containerId) throws FDFContainerException
    {
        this.containerId = containerId ;
    }

    /**
     * The property must be non-null because its enable status is read here; a disabled property is
     * stored as null, so begin() then passes null to the native call.
     */
    protected FDFEnumerator(long containerId, EnumerationProperty enumerationProperty ) throws FDFContainerException
    {
        this.containerId = containerId ;
        if(enumerationProperty.checkEnableStatus())
        {
            this.enumerationProperty = enumerationProperty ;
        }
        else
        {
            this.enumerationProperty = null;
        }
    }

    public void begin() throws FDFContainerException
    {
        int ret = NativeFDFEnumerator.
            FDFEnumerateContainerObjects(this.containerId,
                    enumerationProperty);

        FDFExceptionHandler.handleContainer(ret);
    }

    public void finish() throws FDFContainerException
    {
        int ret = NativeFDFEnumerator.FDFFinishEnumeration();
        FDFExceptionHandler.handleContainer(ret);
    }

    /* Walks the entries of an enumeration started with begin() */
    public class FDFIterator
    {
        /**
         * Fills a fresh entry natively; any return code other than 1 ends the walk by returning
         * null, so callers loop until they get null.
         */
        public FDFEntry next() throws FDFContainerException{
            FDFEntry entry = new FDFEntry();
            int ret = NativeFDFEnumerator.FDFNextEnumeratedObject(entry);
            if(ret != 1){
                entry = null ;          //no further entry available
            }
            return entry;
        }
    }
}
