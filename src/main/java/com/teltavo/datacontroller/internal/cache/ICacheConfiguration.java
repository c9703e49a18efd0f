package com.teltavo.datacontroller.internal.cache;

/**
 * This class is the interface for cache configuration.
 * This class is used for configuring the cache and its
 * underlying store(s). This configuration does not
 * include information which can be obtained by
 * using the EhCache statistics API.
 *
 */
public interface ICacheConfiguration {
  /**
   * This method is used for setting the maximum number
   * of bytes in memory
   *
   * @param bytes the maximum number of bytes in memory
   */
  void setMaxBytesInMemory(long bytes);

  /**
   * This method is used for setting the maximum number
   * of bytes on disk
   *
   * @param bytes the maximum number of bytes on disk
   */
  void setMaxBytesOnDisk(long bytes);

  /**
   * This method is used for getting the maximum number
   * of bytes in memory
   *
   * @return the maximum number of bytes in memory
   */
  long getMaxBytesInMemory();

  /**
   * This method is used for getting the maximum number
   * of bytes on disk
   *
   * @return the maximum number of bytes on disk
   */
  long getMaxBytesOnDisk();

  /**
   * This method is used for getting the number of
   * objects currently in memory.
   *
   * @return The number of objects in memory
   */
  long getCurrentElementsOnMemory();
}
