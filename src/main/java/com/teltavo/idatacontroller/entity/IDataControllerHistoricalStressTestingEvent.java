/*
 * Declares save, delete, lookup, listing and existence checks for HistoricalStressTestingEvent
 * objects, each found by its event name.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.stress.HistoricalStressTestingEvent;

import java.util.NavigableSet;

public interface IDataControllerHistoricalStressTestingEvent extends IDataControllerContextAware {

    void saveStressTestEvent(HistoricalStressTestingEvent historicalStressTestingEvent);

    void deleteStressTestEvent(String historicalStressTestingEventName);

    HistoricalStressTestingEvent getStressTestEvent(String historicalStressTestingEventName);

    NavigableSet<HistoricalStressTestingEvent> getAllStressTestEvents();

    /**
     * Boxed Boolean: a null result is possible, and it would throw NullPointerException if
     * unboxed.
     */
    Boolean existsStressTestEvent(String historicalStressTestingEventName);
}
