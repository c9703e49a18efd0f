package com.teltavo.datacontroller.internal.cache.configuration;

import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheFileManagement;

import java.net.URL;

import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

import org.apache.commons.lang3.Validate;

/**
 * Class responsible to read and prepare EhCache configuration.
 */
public class EhCacheConfig {

    /** The ehcache xml file */
    private static final String FILENAME = "ehcache-teltavo.xml";

    private final Configuration ehCacheconfiguration;

    /**
     * Builds the ehCache based on the given parameters
     * 
     * @param cacheDatabaseParameters
     *            the information about the database
     */
    public EhCacheConfig(CacheDatabaseParameters cacheDatabaseParameters) {
	this.ehCacheconfiguration = createEhCacheConfiguration(cacheDatabaseParameters);

    }

    public Configuration getEhCacheConfiguration() {
	return ehCacheconfiguration;
    }

    /**
     * Creates an EhCache configuration with the defined parameters
     *
     * @param cacheDatabaseParameters
     *            database information used to build the disk store path
     * @return the eh cache configuration
     */
    private Configuration createEhCacheConfiguration(CacheDatabaseParameters cacheDatabaseParameters) {

	// The file is looked up on the classpath through this class's loader.
	final URL configFile = getClass().getClassLoader().getResource(FILENAME);
	final Configuration config = ConfigurationFactory.parseConfiguration(configFile);

	// The disk store path is rewritten below, so the element is required. Validate.notNull throws
	// NullPointerException with this message.
	Validate.notNull(config.getDiskStoreConfiguration(), "It is mandatory to declare the diskStore element in ehcache config file.");

	final String baseDir = config.getDiskStoreConfiguration().getPath();
	// The declared path acts only as a base. The path actually used is derived from it and the
	// database parameters.
	final String path = CacheFileManagement.getDiskStorePathLastName(baseDir, cacheDatabaseParameters);

	config.getDiskStoreConfiguration().setPath(path);

	return config;
    }
}
