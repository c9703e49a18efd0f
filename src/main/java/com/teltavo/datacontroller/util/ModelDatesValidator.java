package com.teltavo.datacontroller.util;

import com.teltavo.idatacontroller.IDataController;

import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Utility class that has methods to determine if the risk model dates in the database match the model's trading
 * calendar.
 * 
 */
public final class ModelDatesValidator
{
   private ModelDatesValidator()
   {}

   /**
    * A range of exactly one date is checked directly against the calendar. Any other size compares
    * the full date sets.
    */
   public static boolean areRiskModelDatesValid(String riskModelName, IDataController dc)
   {
      SortedSet<LocalDate> riskModelDateRange = dc.getFactorRiskModelDateRange(riskModelName, null, null);
      // Null when the name does not contain "Teltavo".
      String modelFamilyName = ModelFamilyNameHelper.getModelFamilyNameFromTeltavoModelName(riskModelName);
      if (riskModelDateRange.size() == 1)
         return isTheOnlyDateValid(modelFamilyName, riskModelDateRange, dc);
      else
         return areDatesValid(riskModelName, modelFamilyName, riskModelDateRange, dc);
   }

   private static boolean areDatesValid(String riskModelName, String modelFamilyName,
            SortedSet<LocalDate> riskModelDateRange, IDataController dc)
   {
      // With no stored dates, the calendar is queried without bounds, so the check passes only if
      // the calendar is empty too. If stored dates exist, riskModelDateRange must be non-empty,
      // because first() throws on an empty set.
      SortedSet<LocalDate> riskModelDBDates = dc.getFactorRiskModelDates(riskModelName, null, null);
      // Get trading days for the same date range from calendar.
      SortedSet<LocalDate> riskModelCalDates;
      if (riskModelDBDates.size() == 0)
         riskModelCalDates = dc.getTradingDatesForModel(modelFamilyName, null, null);
      else
         riskModelCalDates =
                  dc.getTradingDatesForModel(modelFamilyName, riskModelDateRange.first(), riskModelDateRange.last());
      // Verify we have the same number of trading/calendar dates
      if (!(riskModelDBDates.size() == riskModelCalDates.size()))
         return false;

      // And verify that all the trading dates in calendar are among the risk model dates.
      if (riskModelDBDates.containsAll(riskModelCalDates))
         return true;

      return false;
   }

   private static boolean isTheOnlyDateValid(String modelFamilyName, SortedSet<LocalDate> riskModelDateRange,
            IDataController dc)
   {
      LocalDate onlyDate = riskModelDateRange.first();
      // True only when the calendar lists that exact date as a trading day.
      if (!dc.getTradingDatesForModel(modelFamilyName, onlyDate, onlyDate).isEmpty())
         return onlyDate.equals(dc.getTradingDatesForModel(modelFamilyName, onlyDate, onlyDate).first());
      else
         return false;

   }
}
