/*
 * Stores and reads trading calendars: for each model family name, a set of trading dates. Saving
 * first makes sure the model family row exists, then deletes that family's stored dates and writes
 * the new ones one at a time, so the stored calendar is fully replaced by the list passed in.
 * Reads return sorted, de-duplicated sets, dates in a range for one family or the names of all
 * families, the latter called trading regions. SQLExceptions become DataException with the cause
 * kept.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.ModelFamilyDAO;
import com.teltavo.dataaccess.dao.ModelFamilyTradingDatesDAO;
import com.teltavo.dataaccess.dto.ModelFamilyDTO;
import com.teltavo.dataaccess.dto.ModelFamilyTradingDatesDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class TradingCalendarManager {
	
	/**
	 * Both DAOs are injected into fields, not through a constructor.
	 */
	@Inject
	private ModelFamilyDAO modelFamilyDAO;
	
	@Inject
    private ModelFamilyTradingDatesDAO modelFamilyTradingDatesDAO;
	
	private static final String ERROR_SAVING_TRADING_CALENDAR = "Error saving trading calendar";
    private static final String ERROR_GETTING_TRADING_CALENDAR = "Error getting trading calendar";
    
    private static final Logger LOG = Logger.getLogger(TradingCalendarManager.class);
    
	public void saveTradingDatesForModel(String modelFamilyName, List<LocalDate> tradingDates) {
		Preconditions.checkNotNull(modelFamilyName, "modelFamilyName cannot be null");
        Preconditions.checkNotNull(tradingDates, "tradingDates cannot be null");
        
        LOG.debug("Saving trading dates for " + modelFamilyName);
        
        //saving/re-adding the model family
        ModelFamilyDTO modelFamilyDTO = new ModelFamilyDTO();
        modelFamilyDTO.setModelFamilyName(modelFamilyName);
        
        try {
        	// The family row is saved or updated before the old dates are deleted, so a new family
        	// name gets a row before any dates refer to it.
        	modelFamilyDAO.saveOrUpdate(modelFamilyDTO);
        	modelFamilyTradingDatesDAO.deleteModelFamily(modelFamilyName);
        }
        catch (SQLException ex) {
            throw new DataException(ERROR_SAVING_TRADING_CALENDAR + ex.getMessage(), ex);
        }
        
        //saving each date at a time
        for (LocalDate localDate : tradingDates) {
        	ModelFamilyTradingDatesDTO tradingDatesDTO = new ModelFamilyTradingDatesDTO();
        	tradingDatesDTO.setModelFamilyName(modelFamilyName);
        	tradingDatesDTO.setDate(localDate);
        	try {
                modelFamilyTradingDatesDAO.saveOrUpdate(tradingDatesDTO);
            }
            catch (SQLException ex) {
                throw new DataException(ERROR_SAVING_TRADING_CALENDAR + ex.getMessage(), ex);
            }
		}
	}
	
	public SortedSet<LocalDate> getTradingDatesForModel(String modelFamilyName, LocalDate startDate, LocalDate endDate) {
		Preconditions.checkNotNull(modelFamilyName, "modelFamilyName cannot be null");
		
		List<LocalDate> tradingDates = Lists.newArrayList();
		try {
			// Only the family name is null-checked; startDate and endDate go to the DAO as given.
			tradingDates = modelFamilyTradingDatesDAO.findDatesPresent(modelFamilyName, startDate, endDate);
		}
		catch (SQLException ex) {
            throw new DataException(ERROR_GETTING_TRADING_CALENDAR + ex.getMessage(), ex);
        }
		
		// The TreeSet sorts the dates and drops duplicates.
		return new TreeSet<LocalDate>(tradingDates);
	}
	
	public SortedSet<String> getTradingRegions() {
		 List<String> tradingRegions = Lists.newArrayList();
		 List<ModelFamilyDTO> tradingRegionsDTOs = Lists.newArrayList();
		 try {
			 tradingRegionsDTOs = modelFamilyDAO.findAll();
		 } catch (SQLException ex) {
	            throw new DataException("Error getting trading regions" + ex.getMessage(), ex);
	     }
		 for (ModelFamilyDTO tradingRegionsDTO : tradingRegionsDTOs) {
			 tradingRegions.add(tradingRegionsDTO.getModelFamilyName());
		 }	 
		 
		 // Each model family name is returned as a trading region, sorted alphabetically with
		 // duplicates removed.
		 return new TreeSet<String>(tradingRegions);
	}
	
}
