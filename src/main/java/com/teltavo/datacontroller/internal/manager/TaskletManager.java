/*
 * Answers two questions about a task found by name and type: whether its stored parameters mark it
 * as a tasklet, and whether a given token matches a hash built from those parameters. Both load
 * the task by key and then its parameter rows by task id. The token is an MD5 hex digest of the
 * parameter names and values concatenated, with all characters sorted, so it does not depend on
 * the order of the rows. SQLExceptions become DataException.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.TaskDAO;
import com.teltavo.dataaccess.dao.TaskDataDAO;
import com.teltavo.dataaccess.dto.TaskDTO;
import com.teltavo.dataaccess.dto.TaskDataDTO;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.task.ITaskType;
import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Holds only the two DAOs, so calls share no state between them.
 */
public class TaskletManager {
    private static final String TASKLET_NAME_NOT_NULL = "tasklet name cannot be null";
    private static final String TASKLET_TYPE_NOT_NULL = "tasklet type cannot be null";

    private final TaskDAO taskDAO;
    private final TaskDataDAO taskDataDAO;

    @Inject
    public TaskletManager(final TaskDAO taskDAO, final TaskDataDAO taskDataDAO) {
        this.taskDAO = taskDAO;
        this.taskDataDAO = taskDataDAO;
    }

    public boolean isTasklet(String taskName, ITaskType taskType) {
        Preconditions.checkNotNull(taskName,TASKLET_NAME_NOT_NULL);
        Preconditions.checkNotNull(taskType, TASKLET_TYPE_NOT_NULL);

        // A task is a tasklet when all of these parameters are present
        Set<String> taskletParams = new HashSet<String>();
        taskletParams.add("tType");
        taskletParams.add("tStartDate");
        taskletParams.add("tEndDate");
        taskletParams.add("mainTaskName");

        boolean isTasklet = false;
        TaskKey key = new TaskKey(taskName, taskType.getName());
        try {
            final TaskDTO taskDTO = this.taskDAO.findById(key);
            if (taskDTO == null){
                // A missing task is reported as not a tasklet instead of throwing.
                return false;
            }
            final List<TaskDataDTO> taskDataDTOs = this.taskDataDAO.findByTaskId(taskDTO.getTaskId());
            // Counts parameter rows whose name is one of the four tasklet names.
            final long taskletParamsCountForTask =
                    taskDataDTOs.stream().filter(dto -> taskletParams.contains(dto.getParamName())).count();

            // For example, rows named tType, tStartDate, tEndDate and mainTaskName give a count of
            // 4, which equals the set size, so the result is true; with three of them the count is
            // 3 and the result is false.
            isTasklet = (taskletParamsCountForTask == taskletParams.size());
            return isTasklet;
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving tasklet details for " + taskName, e);
        }
    }

    public boolean isLicenseTokenValid(String taskName, ITaskType taskType, String token) {
        // Comparing with equals means a null token gives false; a missing task throws
        // ModelObjectNotFoundException from createLicenseToken.
        return createLicenseToken(taskName, taskType).equals(token) ;
    }

    private String createLicenseToken(String taskName, ITaskType taskType) {
        Preconditions.checkNotNull(taskName,TASKLET_NAME_NOT_NULL);
        Preconditions.checkNotNull(taskType, TASKLET_TYPE_NOT_NULL);

        TaskKey key = new TaskKey(taskName, taskType.getName());
        try {
            TaskDTO taskDTO = this.taskDAO.findById(key);
            if (taskDTO == null) {
                throw new ModelObjectNotFoundException("Task " + taskName + " of type " + taskType.getName() + " does not exist");
            }
            List<TaskDataDTO> taskDataDTOs = this.taskDataDAO.findByTaskId(taskDTO.getTaskId());
            StringBuilder sb = new StringBuilder();
            for (TaskDataDTO dto : taskDataDTOs) {
                sb.append(dto.getParamName());
                sb.append(dto.getParamValue());
            }
            // Sorting the characters makes the digest independent of row order, so for example
            // name "ab" value "c" and name "ca" value "b" both sort to "abc" and give the same
            // token.
            char[] charArray = sb.toString().toCharArray();
            Arrays.sort(charArray);
            String sortString = new String(charArray);
            StringBuffer hexString = new StringBuffer();
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(sortString.getBytes("UTF-8"));
                byte[] byteData = md.digest();
                //convert the bytes to hex format
                for (int i = 0; i < byteData.length; i++) {
                    // Masking with 0xff turns a signed byte into 0 to 255, so -1 becomes "ff"
                    // instead of a negative hex string.
                    String hex = Integer.toHexString(0xff & byteData[i]);
                    // Pads one-digit values, so 0x0a is written as "0a" and the digest always
                    // yields 32 hex characters.
                    if (hex.length() == 1) hexString.append('0');
                    hexString.append(hex);
                }
            }
            catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("MD5 algorithm not available.  Fatal (should be in the JDK).", e);
            }
            catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("Unsupported UTF 8 exception.  Fatal (should be in the JDK).", e);
            }
            return hexString.toString();
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving tasklet details for " + taskName, e);
        }
    }
}
