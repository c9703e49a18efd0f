/*
 * Combines the entity-family interfaces into one type, so a single object serves accounts, assets,
 * attributes, classifications, schemes, corporate actions, countries and the other families named
 * in its extends clause. Java merges inherited methods by signature, so two parents declaring the
 * same name and parameters with incompatible return types would stop this interface from
 * compiling; adding a method to one family means checking the rest. Families such as
 * IDataControllerAccount and IDataControllerAttribute extend IDataControllerContextAware, so an
 * implementation supplies its two methods once for all of them.
 */
package com.teltavo.idatacontroller;

import com.teltavo.idatacontroller.entity.IDataControllerAccount;
import com.teltavo.idatacontroller.entity.IDataControllerAsset;
import com.teltavo.idatacontroller.entity.IDataControllerAttribute;
import com.teltavo.idatacontroller.entity.IDataControllerAttributeTimeSeriesMetadata;
import com.teltavo.idatacontroller.entity.IDataControllerClassification;
import com.teltavo.idatacontroller.entity.IDataControllerClassificationScheme;
import com.teltavo.idatacontroller.entity.IDataControllerCorporateAction;
import com.teltavo.idatacontroller.entity.IDataControllerCountry;
import com.teltavo.idatacontroller.entity.IDataControllerCountryAttribute;
import com.teltavo.idatacontroller.entity.IDataControllerCurrency;
import com.teltavo.idatacontroller.entity.IDataControllerCurrencyAttribute;
import com.teltavo.idatacontroller.entity.IDataControllerEvent;
import com.teltavo.idatacontroller.entity.IDataControllerFactorAttribute;
import com.teltavo.idatacontroller.entity.IDataControllerFactorRiskModel;
import com.teltavo.idatacontroller.entity.IDataControllerFundOfFunds;
import com.teltavo.idatacontroller.entity.IDataControllerGroup;
import com.teltavo.idatacontroller.entity.IDataControllerHistoricalStressTestingEvent;
import com.teltavo.idatacontroller.entity.IDataControllerLastKnownIdentifier;
import com.teltavo.idatacontroller.entity.IDataControllerPortfolio;
import com.teltavo.idatacontroller.entity.IDataControllerStrategy;
import com.teltavo.idatacontroller.entity.IDataControllerTag;
import com.teltavo.idatacontroller.entity.IDataControllerTask;
import com.teltavo.idatacontroller.entity.IDataControllerTradingCalendar;
import com.teltavo.idatacontroller.entity.IDataControllerUser;
import com.teltavo.idatacontroller.entity.IDataControllerVersion;

/**
 * The whole data-controller API: every entity family, plus the data-source check and cache
 * clearing. Get one from DirectDataControllerFactory; it works for the user of its context.
 */
public interface IDataController extends
        IDataControllerAccount,
        IDataControllerAsset,
        IDataControllerAttribute,
        IDataControllerAttributeTimeSeriesMetadata,
        IDataControllerClassification,
        IDataControllerClassificationScheme,
        IDataControllerCorporateAction,
        IDataControllerCountry,
        IDataControllerCountryAttribute,
        IDataControllerCurrency,
        IDataControllerCurrencyAttribute,
        IDataControllerEvent,
        IDataControllerFactorAttribute,
        IDataControllerFactorRiskModel,
        IDataControllerFundOfFunds,
        IDataControllerGroup,
        IDataControllerHistoricalStressTestingEvent,
        IDataControllerLastKnownIdentifier,
        IDataControllerPortfolio,
        IDataControllerStrategy,
        IDataControllerTag,
        IDataControllerTask,
        IDataControllerTradingCalendar,
        IDataControllerUser,
        IDataControllerVersion {

    /**
     * Whether the data source answers a simple read.
     */
    boolean isDataSourceValid();

    /**
     * Declared with no arguments, no result and no throws clause, so it cannot target one family,
     * returns nothing to inspect, and an implementation can only signal failure with an unchecked
     * exception.
     */
    void clearCaches();
}
