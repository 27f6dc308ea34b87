package com.mileren.example;

import com.mileren.blobstore.pmem.PmemBlobStoreHandler;
import com.mileren.server.blobstore.BlobStoreConfig;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

/**
 * Does the host's part for the pmem handler: builds it from pmem-example.xml and initializes it.
 * The licence stand-in refuses every licence, so initialize stops at the licence check.
 */
public class PmemExample {

    public static void main(String[] args) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ClassPathResource("pmem-example.xml"));
        PmemBlobStoreHandler handler = factory.getBean("pmemBlobStore", PmemBlobStoreHandler.class);
        System.out.println("Handler from pmem-example.xml, properties " + handler.getProperties());
        try {
            handler.initialize(new BlobStoreConfig("pmemExampleSpace"));
            System.out.println("Initialized");
            handler.close();
        } catch (SecurityException e) {
            System.out.println("initialize refused: " + e.getMessage());
        }
    }
}
