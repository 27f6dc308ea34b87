/*
 * Checks both ways of building the pmem handler: a custom XML element read by Spring and the
 * programmatic configurer. load wraps the given attributes in a one-element beans document and
 * registers its definitions. Parse failures surface as BeanDefinitionStoreException, and
 * assertParseError matches the deepest cause's message by substring.
 */
package com.mileren.blobstore.pmem.config;

import com.mileren.blobstore.pmem.PmemBlobStoreHandler;
import com.mileren.blobstore.pmem.PmemMemoryPool;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

import static org.junit.Assert.*;

public class PmemBlobStoreConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DefaultListableBeanFactory load(String attributes) {
        String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:p='http://www.mileren.com/schema/pmem-blob-store'"
                + " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
                + " http://www.mileren.com/schema/pmem-blob-store http://www.mileren.com/schema/pmem-blob-store/pmem-blob-store.xsd'>"
                + "<p:pmem-blob-store id='store' " + attributes + "/></beans>";
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        // Definitions are only registered here. The handler bean is built when getBean asks for
        // it, while parse errors already arise here.
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ByteArrayResource(xml.getBytes()));
        return factory;
    }

    private void assertParseError(String attributes, String message) {
        try {
            load(attributes);
            fail();
        } catch (BeanDefinitionStoreException e) {
            assertTrue(e.getMostSpecificCause().getMessage().contains(message));
        }
    }

    @Test
    public void xmlElementYieldsHandler() {
        String path = new File(folder.getRoot(), "pmem").getPath();
        PmemBlobStoreHandler handler = load("memory-pool-size='2k' pmem-path='" + path + "' verbose='true'")
                .getBean("store", PmemBlobStoreHandler.class);
        // '2k' becomes a 2048-byte threshold. initPool then creates space.pmem under the
        // configured path.
        assertEquals(2048, handler.getMemoryPool().getThreshold());
        ((PmemMemoryPool) handler.getMemoryPool()).initPool("space");
        assertTrue(new File(path, "space.pmem").isFile());
        handler.close();

        // Leaving out either required attribute fails parsing with a message that names it.
        assertParseError("pmem-path='" + path + "'", "memory pool size");
        assertParseError("memory-pool-size='2k'", "pmem path");
    }

    @Test
    public void configurerParsesSizeAndBuildsOneHandler() {
        PmemBlobStoreConfigurer configurer = new PmemBlobStoreConfigurer().setMemoryPoolSize("64m").setPmemPath("p");
        PmemBlobStoreHandler handler = configurer.create();
        // '64m' is 64 << 20 = 67108864 bytes. A second create returns the same handler, not a new
        // one.
        assertEquals(64L << 20, handler.getMemoryPool().getThreshold());
        assertSame(handler, configurer.create());
    }

    @Test
    public void configurerRequiresSizeAndPath() {
        // Each of these makes create throw IllegalArgumentException: no size, a size 'lots' that
        // is not a size, and no path.
        PmemBlobStoreConfigurer[] bad = {
                new PmemBlobStoreConfigurer().setPmemPath("p"),
                new PmemBlobStoreConfigurer().setPmemPath("p").setMemoryPoolSize("lots"),
                new PmemBlobStoreConfigurer().setMemoryPoolSize("64m")};
        for (PmemBlobStoreConfigurer configurer : bad) {
            try {
                configurer.create();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
