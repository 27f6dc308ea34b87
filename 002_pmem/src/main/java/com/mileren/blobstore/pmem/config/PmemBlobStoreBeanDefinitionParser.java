/*
 * Converts the pmem-blob-store XML element into a bean definition for
 * PmemBlobStoreDataPolicyFactoryBean. It copies memory-pool-size and pmem-path, both required, and
 * the optional verbose attribute into bean properties.
 */
package com.mileren.blobstore.pmem.config;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class PmemBlobStoreBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {
    private static final String MEMORY_POOL_SIZE = "memory-pool-size";
    private static final String PMEM_PATH = "pmem-path";
    private static final String VERBOSE = "verbose";

    @Override
    protected Class<PmemBlobStoreDataPolicyFactoryBean> getBeanClass(Element element) {
        return PmemBlobStoreDataPolicyFactoryBean.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        // An absent attribute comes back from DOM as an empty string, so an absent, empty or
        // whitespace-only value all fail hasText and throw.
        String memoryPoolSize = element.getAttribute(MEMORY_POOL_SIZE);
        if (StringUtils.hasText(memoryPoolSize)) {
            // The size stays a string here; it is parsed into bytes later, in
            // PmemBlobStoreConfigurer.create.
            builder.addPropertyValue("memoryPoolSize", memoryPoolSize);
        }
        else {
            throw new IllegalArgumentException("Please configure memory pool size. it's a required property.");
        }

        String pmemPath = element.getAttribute(PMEM_PATH);
        if (StringUtils.hasText(pmemPath)) {
            builder.addPropertyValue("pmemPath", pmemPath);
        }
        else {
                throw new IllegalArgumentException("Please configure pmem path. it's a required property.");
            }

        String verbose = element.getAttribute(VERBOSE);
        if (StringUtils.hasText(verbose)) {
                // Spring converts the string to a boolean when it calls setVerbose on the factory
                // bean.
                builder.addPropertyValue("verbose", verbose);
            }
            else {
                // When the attribute is absent, verbose is set to false explicitly.
                builder.addPropertyValue("verbose", false);
            }
    }
}
