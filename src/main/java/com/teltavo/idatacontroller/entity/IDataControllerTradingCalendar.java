/*
 * Contract for saving and reading the trading dates of each model family, run within the context
 * set on the controller.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;

import java.util.List;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public interface IDataControllerTradingCalendar extends IDataControllerContextAware {

    void saveTradingDatesForModel(String modelFamilyName, List<LocalDate> tradingDates);

    /**
     * Dates come back as a sorted set, so each date appears once and in order.
     */
    SortedSet<LocalDate> getTradingDatesForModel(String modelFamilyName, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getModelFamilyNames();
}
