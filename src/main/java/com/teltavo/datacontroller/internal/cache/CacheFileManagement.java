package com.teltavo.datacontroller.internal.cache;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Keeps constant the prefix and name of the Teltavo Cache files.
 * Cache files are located on a per-user, per-server subfolder of the given base folder.
 * 
 */
public final class CacheFileManagement {

  private static final String CACHE_PREFIX = "TeltavoCache-";
  private static final Logger LOG = Logger.getLogger(CacheFileManagement.class);
  private static String diskStorePath;
  
  private CacheFileManagement() {    
  }
  
  public static String getDiskStorePathLastName(String cacheFolder, CacheDatabaseParameters cacheDatabaseParameters) {
    // The path is computed once per JVM. Later calls return it unchanged, whatever folder or
    // parameters they pass.
    if (diskStorePath != null) {
      return diskStorePath;
    }
    diskStorePath = constructDiskStorePath(cacheFolder, cacheDatabaseParameters);
    LOG.info("Cache-on-disk folder is " + diskStorePath);
    return diskStorePath;
    
  }

  private static String constructDiskStorePath(String cacheFolder, CacheDatabaseParameters cacheDatabaseParameters) {
    // The layout is cacheFolder/user/server/port/TeltavoCache-dbName, so each OS user and each
    // server, port and database gets its own folder.
    String userName = System.getProperty("user.name");
    return new StringBuilder().append(cacheFolder)
                       .append(File.separatorChar)
                       .append(userName)
                       .append(File.separatorChar)
                       .append(cacheDatabaseParameters.getServerName())
                       .append(File.separatorChar)
                       .append(cacheDatabaseParameters.getPortNumber())
                       .append(File.separatorChar)
                       .append(CACHE_PREFIX)
                       .append(cacheDatabaseParameters.getDbName())
                       .toString();
      
  }

}
