/*
 * Static helpers that write fixed cache-retrieval, eviction and merge messages to a log4j Logger
 * supplied by the caller, choosing the level and detail from the levels that logger has enabled.
 * Each public method picks a message constant and forwards to one of three private log overloads.
 * The key overload writes the object and key at TRACE, or only the key at DEBUG. The single-object
 * overload writes the object at TRACE, or else the bare message through debug. The message-only
 * overload writes at DEBUG when it is enabled.
 */
package com.teltavo.datacontroller.internal.cache.util;

import java.util.Set;

import org.apache.log4j.Logger;

public final class LogUtils {
  /**
   * The private constructor means the class is used only through its static methods.
   */
  private LogUtils() {
  }

  private static final String FROM_DATA_CONTROLLER_MSG = "Object retrieved from the DataController";
  private static final String FROM_CACHE_MSG = "Object retrieved from the Cache";
  private static final String SET_FROM_DATA_CONTROLLER_MSG = "Object set retrieved from the DataController";
  private static final String SET_FROM_CACHE_MSG = "Object retrieved from the Cache";
  private static final String EVICTED_KEY = "Object key evicted from the Cache";
  private static final String EVICTED_KEYSET = "Object keys evicted from the Cache";
  private static final String EVICTED_SET = "Objects evicted from the Cache";
  private static final String EVICTED_ELEMENT = "Object evicted from the Cache";

  private static final String UNCACHED_ASSETS = "Some assets were retrieved from the DataController";
  private static final String ENTITY_CANNOT_BE_MERGED = "Instance in cache cannot be updated with Entity information";

  public static void logObjectRetrievedFromDataController(Logger log, Object object, Object key) {
    log(log, FROM_DATA_CONTROLLER_MSG, object, key);
  }

  public static void logObjectRetrievedFromCache(Logger log, Object object, Object key) {
    log(log, FROM_CACHE_MSG, object, key);
  }

  /**
   * The set argument is not written out; only the fixed message is logged, at DEBUG.
   */
  public static void logObjectSetRetrievedFromDataController(Logger log, Set<? extends Object> set) {
    log(log, SET_FROM_DATA_CONTROLLER_MSG);
  }

  public static void logObjectSetRetrievedFromCache(Logger log, Set<? extends Object> set) {
    log(log, SET_FROM_CACHE_MSG);
  }

  private static void log(Logger log, String message) {
    if (log.isDebugEnabled()) {
      log.debug(message);
    }
  }

  /**
   * The object's text is built only at TRACE; otherwise the message goes to log.debug, which log4j
   * drops when DEBUG is disabled.
   */
  private static void log(Logger log, String message, Object object) {
    if (log.isTraceEnabled()) {
      log.trace(message + " - " + object);
    } else {
      log.debug(message);
    }
  }

  /**
   * Example: with TRACE on, the line reads message, object, then key; with only DEBUG on, the
   * object is left out and the key is kept.
   */
  private static void log(Logger log, String message, Object object, Object key) {
    if (log.isTraceEnabled()) {
      log.trace(message + " - " + object + " with key " + key);
    } else if (log.isDebugEnabled()) {
      log.debug(message + " with key " + key);
    }
  }

    public static void logObjectSetEvictedFromCache(Logger log, Set<?> elements) {
        log(log, EVICTED_SET,elements);
    }

    /**
     * The caller's message string is passed in the object slot, so it appears only when TRACE is
     * enabled.
     */
    public static void logEntityCannotBeMerged(Logger log, String message) {
        log(log, ENTITY_CANNOT_BE_MERGED, message);
    }

}
