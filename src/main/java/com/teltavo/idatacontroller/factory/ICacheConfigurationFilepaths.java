package com.teltavo.idatacontroller.factory;

/**
 * Where the cache settings files are read from. A null filename means the default one.
 */
public interface ICacheConfigurationFilepaths {

    String getUserFilename();

    String getCountFilename();
}
