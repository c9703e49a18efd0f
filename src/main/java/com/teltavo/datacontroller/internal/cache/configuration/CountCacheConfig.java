package com.teltavo.datacontroller.internal.cache.configuration;

import com.teltavo.utils.PropertiesConfigurationUtil;

import java.util.Iterator;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * This class is responsible to load the Cache count properties file.
 */
public class CountCacheConfig {

	private final static Logger LOG = Logger.getLogger(CountCacheConfig.class);

	/**
	 * Keys have the form "cache.<name>.element.memoryCount" and "cache.<name>.element.size". The
	 * total pairs them by swapping one suffix for the other.
	 */
	private final static String ELEMENT_MEM_COUNT = ".element.memoryCount";
	private final static String ELEMENT_SIZE = ".element.size";

	private final static String DEFAULT_FILENAME = "cache.internal.properties";

	/**
	 * Sum of count times size over all caches. Zero means it has not been calculated yet.
	 */
	private long standardUsedMemory = 0;

	/** The configuration object with the loaded properties */
	private final PropertiesConfiguration configuration;

	/**
	 * Instantiates a new Cache Counts config.
	 */
	public CountCacheConfig() {
		this(DEFAULT_FILENAME);
	}

	/**
	 * Instantiates a new Cache Counts config, using the given filename to
	 * locate the counts properties
	 */
	public CountCacheConfig(String filename) {
		filename = (filename == null) ? DEFAULT_FILENAME : filename;
		configuration = loadProperties(filename);
		// Must run after configuration is assigned, since it iterates the loaded keys.
		calculateStandardUsedMemory();
	}

	/**
	 * Calculates the max number of bytes that can be an element of the provided
	 * cache to be in memory
	 */
	public long getMaxBytesInMemory(String cacheName, long availableMemory) {
		// getInt throws when the key is absent, so every cache name asked for needs both keys in
		// the file.
		final int standardMaxElementsInMemory         = configuration.getInt("cache." + cacheName + ELEMENT_MEM_COUNT);
		final int standardMaxElementSize              = configuration.getInt("cache." + cacheName + ELEMENT_SIZE);
		// Each cache gets its proportional share of the available memory. For example, 1000
		// elements of 2048 bytes out of a standard total of 8192000 bytes is a quarter, so 400 MB
		// available gives this cache 100 MB.
		final double standardMaxBytesInMemory         = (double) standardMaxElementsInMemory * standardMaxElementSize;
		
		// this cache's share of the standard memory, scaled to the available memory
		return Math.round(standardMaxBytesInMemory * availableMemory) / standardUsedMemory;
	}

	/**
	 * Gets the element size for the provided cache name.
	 * @return the element size
	 */
	public int getElementSize(final String cacheName) {
		return configuration.getInt("cache." + cacheName + ELEMENT_SIZE);
	}
	
	/** Loads the properties from the given filePath */
	private final PropertiesConfiguration loadProperties(String filename) {
		try {

			final PropertiesConfiguration config = PropertiesConfigurationUtil.loadFromFile(filename);

			validateValues(config);

			LOG.debug("Loaded cache properties in '" + filename + "' from classpath");
			return config;

		} catch (ConfigurationException e) {
			
			final String msg = "Cache properties not found [" + filename + "], setting default properties.";
			LOG.warn(msg);

			// Any load or validation failure is fatal. The constructor propagates this exception
			// with the original cause.
			throw new IllegalStateException(e);
		}
	}

	/** Checks that each value in the properties is valid */
	@SuppressWarnings("unchecked")
	private void validateValues(PropertiesConfiguration config) throws ConfigurationException {

		final Iterator<String> iter = config.getKeys();

		while (iter.hasNext()) {

			final String key = iter.next();

			// Only memory counts are checked here. Sizes are parsed when the total is calculated.
			if (key.contains(ELEMENT_MEM_COUNT)) {

				final int count;

				try {
					count = Integer.parseInt((String) config.getProperty(key));
				} catch (NumberFormatException nfe) {
					throw new ConfigurationException("The value for [" + key + "] was not an integer.");
				}

				// Zero is accepted, and such a cache adds nothing to the total.
				if (count < 0) {
					throw new ConfigurationException("The value for [" + key + "] was a negative number. Cache element counts must be >= 0.");
				}
			}
		}
	}
	
    private long calculateStandardUsedMemory() {
		if (standardUsedMemory == 0)
		{
	    	final Iterator<String> iter = configuration.getKeys();
	
	    	while (iter.hasNext())
	    	{
	    		final String key = iter.next();
	
	    		if (key.contains(ELEMENT_MEM_COUNT)) {
	    			final int count = Integer.parseInt((String) configuration.getProperty(key));
	    			
	    			// Every count key needs a matching size key, otherwise parsing the missing
	    			// value throws NumberFormatException.
	    			final String sizeKey = key.replace(ELEMENT_MEM_COUNT, ELEMENT_SIZE);
	    			final int size = Integer.parseInt((String) configuration.getProperty(sizeKey));
	    			
	    			standardUsedMemory += (long) size * count;
	    		}
	    	}
		}
        
		return standardUsedMemory;
    }
}
