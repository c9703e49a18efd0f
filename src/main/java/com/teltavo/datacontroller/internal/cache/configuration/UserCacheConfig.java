/*
 * Reads two user-tunable cache settings, the on-disk element multiplier and the memory fraction,
 * from properties files. Each setting is looked up in turn in a file under the user's home folder,
 * then in the given filename loaded through PropertiesConfigurationUtil, then in the default
 * filename. A missing or rejected value comes back as the sentinel -1, which sends the lookup on
 * to the next source. If the default file itself cannot be loaded, the hard-coded default is
 * assigned and an IllegalStateException is thrown, so the constructor fails.
 */
package com.teltavo.datacontroller.internal.cache.configuration;

import com.teltavo.utils.PropertiesConfigurationUtil;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * This class is responsible to load the Cache user configuration file.
 */
public class UserCacheConfig {

    private final static Logger LOG = Logger.getLogger(UserCacheConfig.class);

    /**
     * These name the folders that getCustomConfigLocationPath joins under the user's home
     * directory to build the first place searched.
     */
    private static final String USER_HOME = "user.home";
    private static final String MY_DOCUMENTS = "My Documents";
    private static final String CONFIGS = "configs";
    private static final String TELTAVO = "Teltavo";
    private static final String TELTAVO_PORTFOLIO_ANALYTICS = "Teltavo Portfolio Analytics";
    private final static String DEFAULT_FILENAME = "cache.config";

    /**
     * Property keys read from every source. The multiplier key is also hard-coded in two warning
     * messages further down.
     */
    private static final String CACHE_USER_CONFIG_FILE_ONDISKMULTIPLIER = "user.cache.element.count.onDiskMultiplier";
    private static final String CACHE_USER_CONFIG_FILE_MEMORYFRACTION = "user.cache.memory.fraction";
    /**
     * Assigned only just before an IllegalStateException is thrown, so the exception leaves the
     * constructor carrying this value.
     */
    private static final float DEFAULT_CACHE_MEMORY_FRACTION = 0.33f;
    private static final int DEFAULT_DISK_CACHE_ELEMENT_MULTIPLIER = 3;
    /**
     * Appended to warnings for both out-of-range and unparsable fractions. The accepted range is 0
     * to 0.75 inclusive.
     */
    private static final String INVALID_MEMORYFRACTION_EXCEPTION_MESSAGE = " '" + CACHE_USER_CONFIG_FILE_MEMORYFRACTION + 
	    "' must be a fraction between 0 and 0.75";

    /** The multiplier for the number of elements to allow on disk, compared to in memory */
    private int diskCacheElementMultiplier;
    
    /** The fraction of memory to allocate to Caching*/
    private float cacheMemoryFraction;

    /**
     * Instantiates a new user cache config.
     */
    public UserCacheConfig() {
        this(DEFAULT_FILENAME);
    }

    /**
     * Instantiates a new user cache config, using the given filename to
     * locate the user properties
     */
    public UserCacheConfig(String filename) {

        // A null name falls back to the default. The later stages compare against DEFAULT_FILENAME
        // so that the same file is not loaded twice.
        filename = (filename == null) ? DEFAULT_FILENAME : filename;
        
        // The multiplier is loaded first. If it throws, the memory fraction is never read. Each
        // loader opens its files on its own, so one file can be parsed up to twice.
        loadDiskCacheElementMultiplier(filename);
        loadCacheMemoryFraction(filename);
    }
    
    /**
     * Returns the diskCacheElementMultiplier
     */
    public int getDiskCacheElementMultiplier() {

        return diskCacheElementMultiplier;
    }
    
    /**
     * Returns the cacheMemoryFraction
     */
    public float getCacheMemoryFraction() {
        return cacheMemoryFraction;
    }

    /** Loads the diskCacheElementMultiplier from the given filePath */
    private final void loadDiskCacheElementMultiplier(String filename) {

        // The -1 sentinel means "not yet found". The checks below use <= 0, so a configured 0 also
        // counts as unset. For example, a user file holding 0 passes the >= 0 check in the helper,
        // is returned as 0, and the next source is still tried.
        diskCacheElementMultiplier = -1;
        PropertiesConfiguration multiplierConfig = null;

        final String userSpecifiedFile = getCustomConfigLocationPath() + filename;

        try {
            // Loading happens in this constructor. A missing or unreadable file throws
            // ConfigurationException and leaves the sentinel in place.
            multiplierConfig = new PropertiesConfiguration(userSpecifiedFile);
            diskCacheElementMultiplier = loadDiskCacheElementMultiplier(multiplierConfig);
            LOG.info(String.format("'%s' loaded from '%s' and set to %d", CACHE_USER_CONFIG_FILE_ONDISKMULTIPLIER, 
                    multiplierConfig.getPath(),
                    diskCacheElementMultiplier));
        } catch (ConfigurationException e) {
            LOG.debug("User specified cache properties not found '" + userSpecifiedFile + "', checking root folder...");
        }

        // Skipped when the given name is already the default, because the final stage loads that
        // file anyway.
        if ((diskCacheElementMultiplier <= 0) && !filename.equals(DEFAULT_FILENAME)) {
            try {
                multiplierConfig = PropertiesConfigurationUtil.loadFromFile(filename);

                diskCacheElementMultiplier = loadDiskCacheElementMultiplier(multiplierConfig);
            } catch (ConfigurationException e) {
                LOG.warn("'user.cache.element.count.onDiskMultiplier' not found in '" + filename + "'");
            }
        }

        // The default file is the last source. If it loads but has no valid value, the sentinel
        // stays and is logged as the result.
        if (diskCacheElementMultiplier <= 0) {
            try {
                multiplierConfig = PropertiesConfigurationUtil.loadFromFile(DEFAULT_FILENAME);
                diskCacheElementMultiplier = loadDiskCacheElementMultiplier(multiplierConfig);
            } catch (ConfigurationException e) {
                final String msg = "'user.cache.element.count.onDiskMultiplier' not found in '"
                        + DEFAULT_FILENAME +
                        "', setting default properties.";
                LOG.warn(msg);
                // This assignment is immediately followed by a throw, so the object is never
                // built.
                diskCacheElementMultiplier = DEFAULT_DISK_CACHE_ELEMENT_MULTIPLIER;
                throw new IllegalStateException(e);
            }
        }

        // Reports the path of whichever config was parsed last. Every path that reaches here has
        // assigned multiplierConfig, because stage three either loads it or throws.
        LOG.info(String.format("'%s' loaded from '%s' and set to %d", 
                        CACHE_USER_CONFIG_FILE_ONDISKMULTIPLIER, 
                        multiplierConfig.getPath(),
                        diskCacheElementMultiplier));
        
    }
	
    /** Loads the cacheMemoryFraction from the given filePath */
    private final void loadCacheMemoryFraction(String filename) {

        // Unlike the multiplier, the checks below use < 0, so a fraction of exactly 0 is accepted
        // from the first source that has it.
        cacheMemoryFraction = -1;
        PropertiesConfiguration fractionConfig = null;

        final String userSpecifiedFile = getCustomConfigLocationPath() + filename;

        try {
            fractionConfig = new PropertiesConfiguration(userSpecifiedFile);
            cacheMemoryFraction = loadCacheMemoryFraction(fractionConfig);
        } catch (ConfigurationException e) {
            LOG.debug("User specified cache properties not found '" + userSpecifiedFile + "', checking root folder...");
        }

        // Skipped for the default name, for the same reason as the multiplier.
        if ((cacheMemoryFraction < 0) && !filename.equals(DEFAULT_FILENAME)) {
            try {
                fractionConfig = PropertiesConfigurationUtil.loadFromFile(filename);

                cacheMemoryFraction = loadCacheMemoryFraction(fractionConfig);
            } catch (ConfigurationException e) {
                LOG.warn("'" + CACHE_USER_CONFIG_FILE_MEMORYFRACTION + "' not found in '" + filename + "'");
            }
        }

        if (cacheMemoryFraction < 0) {
            try {
                fractionConfig = PropertiesConfigurationUtil.loadFromFile(DEFAULT_FILENAME);
                
                cacheMemoryFraction = loadCacheMemoryFraction(fractionConfig);
            } catch (ConfigurationException e) {
                final String msg = "'" + CACHE_USER_CONFIG_FILE_MEMORYFRACTION + "' not found in '"
                        + DEFAULT_FILENAME +
                        "', setting default properties.";
                LOG.warn(msg);
                cacheMemoryFraction = DEFAULT_CACHE_MEMORY_FRACTION;
                throw new IllegalStateException(e);
            }
        }

        // Prints the fraction with two decimals. For example, the built-in 0.33f shows as 0.33.
        LOG.info(String.format("'%s' loaded from '%s' and set to %4.2f", 
                        CACHE_USER_CONFIG_FILE_MEMORYFRACTION, 
                        fractionConfig.getPath(),
                        cacheMemoryFraction));
        
    }
	
    /**
     * Returns the overridden value of the diskCacheElementMultiplier
     * 
     * @param config the configuration to load from
     * @return the value of the property in the config, or -1 if not set
     */
    private int loadDiskCacheElementMultiplier(PropertiesConfiguration config) {
        
        // Returns -1 when the key is missing or the value is not an integer. A negative value such
        // as -5 is returned unchanged after a warning. The caller's <= 0 test still treats it as
        // unset.
        int multiplier = -1;
        
        // The key is checked first so that absence gets its own warning, kept separate from an
        // unparsable value.
        if(config.containsKey(CACHE_USER_CONFIG_FILE_ONDISKMULTIPLIER)){
            try {
                multiplier = config.getInt(CACHE_USER_CONFIG_FILE_ONDISKMULTIPLIER);
            } catch (ConversionException exc) {
                multiplier = -1;
            }
            
            if(multiplier < 0) {
                LOG.warn(String.format("The cache user configuration file '%s' is invalid." 
                                + " The value for '%s' must be >= 0.",
                        config.getPath(), 
                        CACHE_USER_CONFIG_FILE_ONDISKMULTIPLIER));
            }
        } else {
            LOG.warn(String.format("The cache user configuration file '%s' is invalid." 
                            + " '%s' is not specified",
                    config.getPath(), 
                    CACHE_USER_CONFIG_FILE_ONDISKMULTIPLIER));
        }
        
        return multiplier;
    }

    /**
     * Returns the Permissible memory fraction
     * 
     * @param config the configuration to load from
     * @return value for Permissible memory fraction, or -1 if missing or invalid
     */
    private float loadCacheMemoryFraction(PropertiesConfiguration config) {
        
        // A value is kept only if it parses and lies in the range 0 to 0.75. For example, 0.5 is
        // returned as is, while 0.8 or -0.1 becomes -1.
        float multiplier = -1;
        
        if(config.containsKey(CACHE_USER_CONFIG_FILE_MEMORYFRACTION)){
            try {
                // commons-configuration raises ConversionException when the text is not a float.
                // That case maps to the sentinel.
                multiplier = config.getFloat(CACHE_USER_CONFIG_FILE_MEMORYFRACTION);
            } catch (ConversionException exc) {
                multiplier = -1;
            }
            
            if(multiplier < 0) {
                LOG.warn("The cache user configuration file '" + config.getPath() + "' is invalid." + 
                        INVALID_MEMORYFRACTION_EXCEPTION_MESSAGE);
                multiplier = -1;
            } 
            // The upper bound is inclusive. For example, 0.75 passes, so at most three quarters of
            // the maximum heap can be set aside for caching.
            if(multiplier > 0.75f){
                LOG.warn("The cache user configuration file '" + config.getPath() + "' is invalid." + 
                        INVALID_MEMORYFRACTION_EXCEPTION_MESSAGE);
                multiplier = -1;
            }
        } else {
            LOG.warn("The cache user configuration file '" + config.getPath() + "' is invalid." + 
                    " '" + CACHE_USER_CONFIG_FILE_MEMORYFRACTION + "' is not specified");
            multiplier = -1;
        }
        
        return multiplier;
    }

    /**
     * Gets the config location path.
     */
    private static String getCustomConfigLocationPath() {
        // Builds "<user.home>/My Documents/Teltavo/Teltavo Portfolio Analytics/configs/". The path
        // ends with a separator so the file name can be appended directly.
        return System.getProperty( USER_HOME ) + File.separatorChar + MY_DOCUMENTS + File.separatorChar +
        		TELTAVO + File.separatorChar + TELTAVO_PORTFOLIO_ANALYTICS + File.separator + CONFIGS + File.separatorChar;
    }

}
