/*
 * Saves and loads the single result payload of a task instance whose header already exists in the
 * database, after copying the new finish time and status onto that stored header. It can also
 * mirror each saved payload to a file, controlled by system properties read once in the
 * constructor. Reads return null when either the header or the result is missing.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.TaskInstanceResultDAO;
import com.teltavo.dataaccess.dto.TaskInstanceResultDTO;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskInstanceResult;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public final class TaskInstanceResultManager
{
	private static final Logger LOG = Logger.getLogger(TaskInstanceResultManager.class);
	
    @Inject
    private TaskInstanceManager taskInstanceManager;
	
	@Inject
	private TaskInstanceResultDAO taskInstanceResultDAO;
	
	/**
	 * These are set only in the constructor, so changing the system properties later has no effect
	 * on an existing instance.
	 */
	private boolean saveXmlAsFile = false;
	private String saveXmlFileLocation = "."; 
	
	public TaskInstanceResultManager()
	{
		// Check system property - saveTaskInstanceXmlResultAsFile (false by default)
		String saveXmlAsFileProp = System.getProperty("saveTaskInstanceXmlResultAsFile", "false");
		
		// Boolean.valueOf is true only for the text "true", ignoring case; any other value leaves
		// file output off.
		if (Boolean.valueOf(saveXmlAsFileProp))
		{
			// Also check for property to specify location, otherwise use "."/output.xml as the default. File will be overwritten each time.
			saveXmlAsFile = true;
			saveXmlFileLocation = System.getProperty("saveTaskInstanceXmlResultFileLocation", "." + File.separator + "output.xml");
			LOG.info("Save XML as file enabled - XML result will be written to " + saveXmlFileLocation);
		}
	}
	
    /**
     * Order matters here: write check, header lookup, header update and save, then the result
     * save. The header is saved before the result, so a failing result save leaves the updated
     * status and finish time in place.
     */
    public void save(TaskInstance taskInstance, TaskInstanceResult result, IUserCredentials credentials)
	{
		// Preconditions
	    Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
	    Preconditions.checkNotNull(result, "result cannot be null");
	    
	    // Check user can write to the TaskInstance
	    taskInstanceManager.validateCanWrite(taskInstance, credentials);
	    
	    // TaskInstance header must already exist
	    TaskInstance taskInstanceExisting = taskInstanceManager.getFromHeader(taskInstance, credentials);
	    
	    if (taskInstanceExisting == null)
	    {
    		throw new DataException("Error saving result, TaskInstance must already exist in database");
	    }
	    	    
	    // Update only the header fields expected to change
	    taskInstanceExisting.setFinishDateTime(taskInstance.getFinishDateTime());
	    taskInstanceExisting.setStatus(taskInstance.getStatus());
	    
	    taskInstanceManager.save(taskInstanceExisting, credentials);
	    	    
	    // Save the result
	    TaskInstanceResultDTO taskInstanceResultDTO = new TaskInstanceResultDTO();
	    // The id is looked up from the stored header after it has been saved.
	    taskInstanceResultDTO.setTaskInstanceId(taskInstanceManager.getTaskInstanceId(taskInstanceExisting, credentials));
	    taskInstanceResultDTO.setResultData(result.getResult());
	    
	    try
		{
			taskInstanceResultDAO.save(taskInstanceResultDTO);
			
			// Runs only after the DAO save returns without an exception, so the file never holds
			// an unsaved payload.
			optionallyWriteXmlToFile(result.getResult());
		} catch (SQLException e)
		{
			throw new DataException("Error saving taskInstanceResult", e);
		}	    
	}
	
	/**
	 * Returns null when the header is missing or when no result row exists for its id.
	 */
	public TaskInstanceResult get(TaskInstance taskInstance, IUserCredentials credentials)
	{
	    // TaskInstance header must already exist
	    TaskInstance taskInstanceExisting = taskInstanceManager.getFromHeader(taskInstance, credentials);
	    
	    if (taskInstanceExisting == null)
	    {
    		return null;
	    }
		
		// Retrieve the result
	    try
		{
			TaskInstanceResultDTO result = taskInstanceResultDAO.findByTaskInstanceId(taskInstanceManager.getTaskInstanceId(taskInstanceExisting, credentials));
			return result == null ? null : new TaskInstanceResult(result.getResultData());
		} catch (SQLException e)
		{
			throw new DataException("Error retrieving taskInstanceResult", e);
		}
	}
	
	private void optionallyWriteXmlToFile(String taskInstanceResult)
	{
		if (saveXmlAsFile)
		{
			try
			{
				// Overwrites the file with each call, using the platform default charset.
				FileUtils.writeStringToFile(new File(saveXmlFileLocation), taskInstanceResult);
			} catch (IOException e)
			{
				// The failure is only logged, so a file error never stops a save that has already
				// reached the database.
				LOG.error("Unable to store XML result to file - non critical error - " + e.getMessage());
			}
		}
	}
}
