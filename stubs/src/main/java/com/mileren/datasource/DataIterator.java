/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.datasource;

import java.util.Iterator;

public interface DataIterator<T> extends Iterator<T> {
    void close();
}
