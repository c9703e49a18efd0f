/*
 * A lazily created singleton that watches one heap memory pool and calls registered listeners as
 * its usage rises or falls. The pool is chosen once, during class initialization, as the first
 * heap pool that supports usage thresholds. Construction sets that pool's usage threshold to 85%
 * of its maximum and starts a daemon timer that runs MemoryWarningSystemTask every three seconds
 * after a one-second delay. The task computes the used percentage and calls the max-heap listeners
 * above 90%. It calls the min-heap listeners in the 36–45% band, but only after a max-heap
 * notification has happened. The listener lists are copy-on-write, so listeners can be added while
 * the timer thread iterates over them.
 */
package com.teltavo.datacontroller.internal.cache.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class MemoryWarningSystem {
  public interface Listener {
    void handle(long usedMemory, long maxMemory, long percentage);
  }

  private static final double MAX_HEAP = 0.85;
  /**
   * Volatile so that the double-checked locking in getInstance publishes a fully constructed
   * instance to other threads.
   */
  private static volatile MemoryWarningSystem instance;
  /**
   * Resolved during class initialization; if no pool qualifies, getHeapPool throws AssertionError,
   * which makes class initialization fail.
   */
  private static final MemoryPoolMXBean HEAP_POOL = getHeapPool();

  private final List<Listener> maxHeaplisteners = new CopyOnWriteArrayList<Listener>();
  private final List<Listener> minHeaplisteners = new CopyOnWriteArrayList<Listener>();
  /**
   * Written only by setChange and read only by isChanged; the timer task never consults it.
   */
  private boolean changed = false;
  private final Timer timer = new Timer(true /* daemon */);

  private MemoryWarningSystem() {
    setPercentageUsageThreshold(MAX_HEAP);
    initializeNotifier();
  }

  public static MemoryWarningSystem getInstance() {
    if (instance == null) {
      synchronized (MemoryWarningSystem.class) {
        if (instance == null) {
          instance = new MemoryWarningSystem();
        }
      }
    }
    return instance;
  }

  private void initializeNotifier() {
    // The first check runs one second after construction, then every 3000 ms on the timer's daemon
    // thread, which does not keep the JVM alive.
    timer.schedule(new MemoryWarningSystemTask(), 1000, 3000); // frequency to
                                                               // be checked
  }

  public boolean addMaxHeapListener(Listener listener) {
    return maxHeaplisteners.add(listener);
  }

  public boolean addMinHeapListener(Listener listener) {
    return minHeaplisteners.add(listener);
  }

  /**
   * Example: with a pool maximum of 1000 MB and a percentage of 0.85, the threshold becomes 850
   * MB; values outside the range (0, 1] are rejected.
   */
  public static void setPercentageUsageThreshold(double percentage) {
    if (percentage <= 0.0 || percentage > 1.0) {
      throw new IllegalArgumentException("Percentage not in range");
    }
    long maxMemory = HEAP_POOL.getUsage().getMax();
    long warningThreshold = (long) (maxMemory * percentage);
    HEAP_POOL.setUsageThreshold(warningThreshold);
  }

  public static void setUsageThreshold(long warningThreshold) {
    HEAP_POOL.setUsageThreshold(warningThreshold);
  }

  /**
   * Tenured Space Pool can be determined by it being of type HEAP and by it
   * being possible to set the usage threshold.
   */
  private static MemoryPoolMXBean getHeapPool() {
    List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
    for (MemoryPoolMXBean pool : pools) {
      if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
        return pool;
      }
    }
    throw new AssertionError("MemoryWarningSystem: Could not find memory pool");
  }

  public void setChange() {
    changed = true;
  }

  public boolean isChanged() {
    return changed;
  }

  class MemoryWarningSystemTask extends TimerTask {
    /**
     * Stays false until the first max-heap notification, and gates min-heap notifications so they
     * report a drop only after a high-usage warning.
     */
    boolean changedInitialValue = false;
    /**
     * Used memory from the previous run; a notification is skipped when usage matches this value
     * exactly.
     */
    long lastUsedMemory = 0;

    public final boolean isMinHeapThreshold(long percent) {
      return 35 < percent && percent <= 45;
    }

    public final boolean isMaxHeapThreshold(long percent) {
      return percent > 90;
    }

    public final boolean isDifferentAtLastWarning(long currentUsedMemmory) {
      return lastUsedMemory != currentUsedMemmory;
    }

    @Override
    public void run() {
      long maxMemory = HEAP_POOL.getUsage().getMax();
      long usedMemory = HEAP_POOL.getUsage().getUsed();
      // The percentage is an integer and truncated: 950 of 1000 gives 95, which passes
      // isMaxHeapThreshold, and 400 of 1000 gives 40, which falls inside the min band of 36 to 45.
      long percent = usedMemory * 100 / maxMemory;

      if (isMinHeapThreshold(percent)) {
        if (isDifferentAtLastWarning(usedMemory) && changedInitialValue) {
          for (Listener listener : minHeaplisteners) {
            listener.handle(usedMemory, maxMemory, usedMemory * 100 / maxMemory);
          }
        }
      }
      if (isMaxHeapThreshold(percent)) {
        if (isDifferentAtLastWarning(usedMemory)) {
          for (Listener listener : maxHeaplisteners) {
            listener.handle(usedMemory, maxMemory, usedMemory * 100 / maxMemory);
          }
          changedInitialValue = true;
        }
      }
      // Updated on every run, even when no band matched, so each comparison is against the
      // immediately preceding sample.
      lastUsedMemory = usedMemory;
    }
  }

}
