/*
 * Passes each trading calendar call, including context handling, straight to the wrapped
 * IDataControllerTradingCalendar. The constructor accepts an IModelObjectCache but does not keep
 * it, so no method here reads or fills a cache.
 */
package com.teltavo.datacontroller.internal.cache.datacontroller;

import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.entity.IDataControllerTradingCalendar;

import java.util.List;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public class CachingDataControllerTradingCalendar implements IDataControllerTradingCalendar {

    /**
     * The controller that answers every call and holds the context.
     */
    private final IDataControllerTradingCalendar dc;

    public CachingDataControllerTradingCalendar(IDataControllerTradingCalendar dc, IModelObjectCache cache) {
        this.dc = dc;
    }
    
    @Override
    public void setContext(IDataControllerContext context) {
        dc.setContext(context);
    }
    
    @Override
    public IDataControllerContext getContext() {
        return dc.getContext();
    }

    public void saveTradingDatesForModel(String modelName, List<LocalDate> tradingDates) {
        dc.saveTradingDatesForModel(modelName, tradingDates);
    }

    /**
     * Results come from the wrapped controller on every call, with nothing kept between calls.
     */
    public SortedSet<LocalDate> getTradingDatesForModel(String modelName, LocalDate startDate, LocalDate endDate) {
        return dc.getTradingDatesForModel(modelName, startDate, endDate);
    }

    public SortedSet<String> getModelFamilyNames() {
        return dc.getModelFamilyNames();
    }

}
