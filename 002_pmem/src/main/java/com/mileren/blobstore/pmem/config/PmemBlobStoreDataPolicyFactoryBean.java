/*
 * Exposes the pmem handler as a Spring singleton bean. Setters forward values into an internal
 * configurer, afterPropertiesSet builds the handler once, and getObject returns it.
 */
package com.mileren.blobstore.pmem.config;

import com.mileren.blobstore.pmem.PmemBlobStoreHandler;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class PmemBlobStoreDataPolicyFactoryBean  implements InitializingBean, FactoryBean<PmemBlobStoreHandler> {
    private PmemBlobStoreHandler storageHandler;
    private final PmemBlobStoreConfigurer configurer = new PmemBlobStoreConfigurer();

    @Override
    public void afterPropertiesSet() throws Exception {
        // Configuration errors thrown by create surface here, when the bean is initialised.
        this.storageHandler = configurer.create();
    }

    @Override
    public PmemBlobStoreHandler getObject() throws Exception {
        return storageHandler;
    }

    @Override
    public Class<? extends PmemBlobStoreHandler> getObjectType() {
        // Before afterPropertiesSet runs, the declared handler class is returned, so Spring can
        // match the bean by type before it is built.
        return storageHandler == null ? PmemBlobStoreHandler.class : storageHandler.getClass();
    }

    @Override
    public boolean isSingleton() {
        // Singleton is correct here because the configurer caches one handler and getObject always
        // returns it.
        return true;
    }

    public void setMemoryPoolSize(String memoryPoolSize) {
        this.configurer.setMemoryPoolSize(memoryPoolSize);
    }

    public void setPmemPath(String pmemPath) {
        this.configurer.setPmemPath(pmemPath);
    }

    public void setVerbose(boolean verbose) {
        this.configurer.setVerbose(verbose);
    }

}
