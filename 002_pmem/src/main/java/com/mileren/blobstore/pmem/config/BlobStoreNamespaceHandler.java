/*
 * Registers the parser that turns the "pmem-blob-store" XML element into a handler factory bean.
 */
package com.mileren.blobstore.pmem.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class BlobStoreNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("pmem-blob-store", new PmemBlobStoreBeanDefinitionParser());
    }
}
