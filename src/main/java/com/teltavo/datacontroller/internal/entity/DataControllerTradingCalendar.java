/*
 * Forwards trading-calendar reads and writes straight to an injected TradingCalendarManager, keyed
 * by a model family name. No arguments are checked and no caller credentials are passed.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.TradingCalendarManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerTradingCalendar;
import com.teltavo.idatacontroller.internal.AbstractDataController;

import java.util.List;
import java.util.SortedSet;

import javax.inject.Inject;

import org.joda.time.LocalDate;

@Transactional
public class DataControllerTradingCalendar extends AbstractDataController implements IDataControllerTradingCalendar {

   @Inject
   private TradingCalendarManager tradingCalendarManager;
   

   @Override
   public void saveTradingDatesForModel(String modelFamilyName, List<LocalDate> tradingDates) {
      tradingCalendarManager.saveTradingDatesForModel(modelFamilyName, tradingDates);
   }

   @Override
   public SortedSet<LocalDate> getTradingDatesForModel(String modelFamilyName, LocalDate startDate, LocalDate endDate) {
      // The result is a SortedSet of LocalDate, so dates come back in ascending order with no
      // duplicates.
      return tradingCalendarManager.getTradingDatesForModel(modelFamilyName, startDate, endDate);
   }

   @Override
   public SortedSet<String> getModelFamilyNames() {
      // Model family names are served by the manager's trading-region listing; in this controller
      // the two are the same list.
      return tradingCalendarManager.getTradingRegions();
   }
}
