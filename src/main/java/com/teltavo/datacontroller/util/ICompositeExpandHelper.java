package com.teltavo.datacontroller.util;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;

import org.joda.time.LocalDate;

/**
 * A simple helper class used to inform the composite expander about external environments during the expand process.
 * 
 */
public interface ICompositeExpandHelper
{
   /**
    * Returns the {@code IDataController} to use for the expand process
    * 
    * @return An {@code IDataController} that will be used in the expand process
    */
   public IDataController getDataController();

   /**
    * Returns an underlying attribute that is expanded to local or a specified currency.
    * 
    * @param attributeName The attribute name.
    * @param date The requested date.
    * @param localCurrency The currency to which to expand. null means local currency.
    * @return An attribute of Double values keyed by Asset or Assets that have been expanded to local or the specified 
    * <code>localCurrency</code>.
    */
   public Attribute<Double> getUnderlyingAttribute(String attributeName, LocalDate date, Currency localCurrency);
   
   /**
    * Get the currency for a specified <code>Asset</code>.
    * 
    * @param asset The asset for which to retrieve the currency.
    * @param date The date for which to retrieve the currency.
    * @return The asset's currency.
    */
   public Currency getAssetCurrency(Asset asset, LocalDate date);

   /**
    * Returns the number of days to roll forward columns to obtain underlying attributes of a <code>FutureAsset</code>.
    * 
    * @return The number of days to roll forward columns.
    */
   public int getNumRollForwardDays();
}
