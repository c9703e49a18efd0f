package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.HistoricalStressTestingEventDAO;
import com.teltavo.dataaccess.dto.HistoricalStressTestingEventDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.stress.HistoricalStressTestingEvent;
import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * Manages Stress Test Events
 */
public class HistoricalStressTestingEventManager 
{
	@Inject
	private HistoricalStressTestingEventDAO stressTestEventDAO;
	
	@Inject
	private UserManager userManager;

	/**
	 * Saves a Stress Test Event
	 * @param historicalStressTestingEvent StressTestEvent to save
	 * @param username a user who saves a StressTestEvent
	 */
	public void saveStressTestEvent(HistoricalStressTestingEvent historicalStressTestingEvent, String username) 
	{
		Preconditions.checkNotNull(historicalStressTestingEvent, "HistoricalStressTestingEvent cannot be null");
		
		try 
		{
			HistoricalStressTestingEventDTO dto = stressTestEventDAO.findByEventName(historicalStressTestingEvent.getName());

			if(dto == null)
			{
				AccessModel defaultAccessModel = userManager.getMyUserDefaultAccessModel(username);
				
				dto = new HistoricalStressTestingEventDTO();
				
				dto.setOwnerUsername(defaultAccessModel.getOwner());
				dto.setPermissionTypeName(defaultAccessModel.getPermissionType().name());
				dto.setGroupName(defaultAccessModel.getSharedGroup());
			}
			
			dto.setEventName(historicalStressTestingEvent.getName());
			dto.setStartDate(historicalStressTestingEvent.getStartDate());
			dto.setEndDate(historicalStressTestingEvent.getEndDate());
			dto.setPredefined(historicalStressTestingEvent.isPredefined());
			
			stressTestEventDAO.saveOrUpdate(dto);
			
		} catch (SQLException ex) 
		{
			throw new DataException("Error creating stress test event " + historicalStressTestingEvent.getName() + ".", ex);
		}
	}
	
	/**
	 * Deletes a StressTestEvent
	 * @param stressTestEventName Stress Test Event name to delete
	 * @param userName a user who deletes a StressTestEvent
	 */
	public void deleteStressTestEvent(String stressTestEventName, String userName) 
	{
		Preconditions.checkNotNull(stressTestEventName, "Stress Test Event name cannot be null");

		try 
		{
			stressTestEventDAO.delete(stressTestEventName);
		} catch (SQLException e) 
		{
			throw new DataException("Error deleting stress test event " + stressTestEventName, e);
		} 
	}
	
	/**
	 * Retrieves a StressTestEvent by the name
	 * @param stressTestEventName Event name to find
	 * @param userName a user who retrieves the StressTestEvent
	 * @return StressTestEvent with the specified event name, or null if none exists
	 */
	public HistoricalStressTestingEvent getStressTestEvent(String stressTestEventName, String userName) 
	{

		Preconditions.checkNotNull(stressTestEventName, "Stress Test Event name cannot be null");
		
		try 
		{
			HistoricalStressTestingEventDTO dto = stressTestEventDAO.findByEventName(stressTestEventName);

			if (dto == null)
			{
				return null;
			}
			else
			{
				String eventName = dto.getEventName();
				LocalDate startDate = dto.getStartDate();
				LocalDate endDate =  dto.getEndDate();
				Boolean isPredined =  dto.getPredefined();
				
				return new HistoricalStressTestingEvent(eventName, startDate, endDate , (isPredined == null) ? false : isPredined);
			}
			
		} catch (SQLException e) 
		{
			throw new DataException("Error finding stress test event " + stressTestEventName, e);
		}
	}

	public NavigableSet<HistoricalStressTestingEvent> getAllStressTestEvents(String userName) 
	{
		try 
		{
			List<HistoricalStressTestingEventDTO> allEvents = stressTestEventDAO.findAll();
			
			NavigableSet<HistoricalStressTestingEvent> events = new TreeSet<HistoricalStressTestingEvent>();
			for(HistoricalStressTestingEventDTO dto: allEvents)
			{
				String eventName = dto.getEventName();
				LocalDate startDate = dto.getStartDate();
				LocalDate endDate =  dto.getEndDate();
				Boolean isPredined =  dto.getPredefined();
				
				events.add(new HistoricalStressTestingEvent(eventName, startDate, endDate , (isPredined == null) ? false : isPredined));
			}
			
			return events;
		} 
		catch (SQLException e) 
		{
			throw new DataException("Error finding all stress test events.", e);
		}
	}

	/**
	 * Checks existence of the StressTestEvent by the name
	 * @param stressTestEventName Name of the Stress Test Event
	 * @param userName a user who checks existence of a StressTestEvent
	 * @return true if StressTestEvent exists
	 */
	public Boolean existsStressTestEvent(String stressTestEventName, String userName) 
	{
		Preconditions.checkNotNull(stressTestEventName, "Stress Test Event name cannot be null");
		
		try 
		{
			return stressTestEventDAO.exists(stressTestEventName);
		} catch (SQLException e) 
		{
			throw new DataException("Error finding stress test event " + stressTestEventName, e);
		}
	}

}
