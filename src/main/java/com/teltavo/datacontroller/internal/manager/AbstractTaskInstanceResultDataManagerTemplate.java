package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerTask;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.UnitType;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.task.TaskInstance;
import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Column display names are namespaced as "<task type short name>.<type>." with an optional
 * "<TypeOfData>." segment. Prefixing and stripping must use the same parts.
 */
public abstract class AbstractTaskInstanceResultDataManagerTemplate<T> extends AbstractDataManagerTemplate {
    public static final String INSTANCE_NULL_MSG = "taskInstance cannot be null";
    public static final String USERNAME_NULL_MSG = "username can not be null";
    public static final String COLUMN_DISPLAY_NAME_NULL_MSG = "column display name cannot be null";
    public static final String ENTITY_NAME_NULL_MSG = "entity name cannot be null";
    
    public static final String STRING_TRANSACTION_COMMITTED = "Transaction committed";
    public static final String STRING_TRANSACTION_ENDED = "Transaction ended";

    public static final String INVALID_TASK_TYPE = "Invalid task type: %s";
    
    private static final PermissionType DEFAULT_PERMISSION_TYPE = PermissionType.PUBLIC_READ_WRITE;
    private static final Logger LOG = Logger.getLogger(AbstractTaskInstanceResultDataManagerTemplate.class);
    private static final char DOT = '.';
    
    @Inject 
    protected DataTableDirectoryManager dataTableDirMgr; 
    
    @Inject
    private DataColumnDirectoryManager dataColDirMgr; 
    
    @Inject
    private AccessModelManager accessModelManager;
       
    private final String type;
       
    public AbstractTaskInstanceResultDataManagerTemplate(String type, DataTableType tableType) {
        super(tableType);
        // Null, "" and whitespace-only types are all rejected, because
        // StringUtils.isWhitespace("") is true.
        Preconditions.checkArgument(type != null, "type cannot be null");
        Preconditions.checkArgument(!StringUtils.isWhitespace(type), "type cannot be blank");
  
        this.type = type;
    }
    
    /**
     * Creates column if it does not exist yet
     * 
     * @param tableConfig
     * @param columnName
     * @param description
     * @param unitType
     * @param credentials
     * @throws SQLException
     */
    protected void createColumn(DataTableConfiguration tableConfig, String columnName, String description, UnitType unitType,
            IUserCredentials credentials) throws SQLException {
        DataColumnDirectoryDTO dto = dataColDirMgr.getDataColumnByDisplayName(columnName);
        // Only an absent column is created. An existing column keeps its description, unit type
        // and access model.
        if(dto==null) {
            LOG.debug("creating column "+columnName);
            dataColDirMgr.createDataColumn(tableConfig, columnName, description, unitType, credentials, EncryptionType.NONE);
            // A new column first gets a PUBLIC_READ_WRITE access model owned by the creating user,
            // and then its ownership is reassigned. The access model must exist before the
            // ownership change.
            AccessModel accessModel = new AccessModel(credentials.getUsername(), null, DEFAULT_PERMISSION_TYPE);
            accessModelManager.saveAttributeAccessModel(columnName, accessModel, credentials);
            accessModelManager.changeAttributeOwnershipToTeltavo(columnName, credentials);
        }
    }
    
    /**
     * Generates column prefix for task type, 
     * column type (result, asset) and data category (temporal/non-temporal)
     * @param taskInstance the task instance
     * @param typeOfData the TypeOfData value
     * @return the column prefix
     */
    protected String getColumnPrefix(TaskInstance taskInstance, IDataControllerTask.TypeOfData typeOfData) {
        // With short name "S", type "asset" and a TypeOfData whose toString is "X", this yields
        // "S.asset.X.".
        return taskInstance.getType().getShortName() + DOT + type + DOT + typeOfData + DOT;
    }
    
    private String getColumnPrefix(TaskInstance taskInstance) {
        return taskInstance.getType().getShortName() + DOT + type + DOT;
    }
    
    /**
     * Returns column display name prefixed with type short name and result type.
     * @param taskInstance
     * @param columnName
     * @return the prefixed column name
     */
    protected String getPrefixedColumnName(TaskInstance taskInstance, String columnName){
        return getColumnPrefix(taskInstance) + columnName;
    }
    
    /**
     * Returns column display name prefixed with type short name, result type and data choice.
     * @param taskInstance
     * @param typeOfData
     * @param columnName
     * @return the prefixed column name
     */
    protected String getPrefixedColumnName(TaskInstance taskInstance, IDataControllerTask.TypeOfData typeOfData, String columnName){
        // A null typeOfData falls back to the two-part prefix, the same as the two-argument
        // overload.
        if(typeOfData!=null)
            return getColumnPrefix(taskInstance, typeOfData) + columnName;
        else 
            return getColumnPrefix(taskInstance) + columnName;
    }
    
    /**
     * Strips column's display name prefix added for a task instance.
     * @param taskInstance
     * @param prefixedColumnName
     * @return the unprefixed column name
     */
    protected String getUnprefixedColumnName(TaskInstance taskInstance, String prefixedColumnName){
        // Only the two-part prefix is stripped, so a name built with a TypeOfData keeps its "X."
        // segment. A name without the prefix is returned unchanged.
        return StringUtils.removeStart(prefixedColumnName, getColumnPrefix(taskInstance));
    }

    protected UnitType defineColumnDataType(Map.Entry<String, ?> column) {
        return defineColumnDataType(column.getValue());
    }

    protected UnitType defineColumnDataType(Object value) {
        // Only String and Double map to unit types. Integer or any other class throws
        // DataException, and a null value throws NullPointerException at value.getClass().
        if (value instanceof String) return UnitType.TEXT;
        if (value instanceof Double) return UnitType.NUMBER;
        throw new DataException("Invalid data column type for column type " + value.getClass().getName() + ", value " + value);
    }

    /**
     * Returns data table configuration for the task instance; the type of data is ignored by default
     * @param taskInstance
     * @param typeOfData
     * @return the data table configuration
     */
    protected DataTableConfiguration getDataTableConfiguration(TaskInstance taskInstance, IDataControllerTask.TypeOfData typeOfData){
        // By default typeOfData is ignored. Subclasses override this to choose a configuration per
        // data type.
        return getDataTableConfiguration(taskInstance);
    }
    
    protected abstract DataTableConfiguration getDataTableConfiguration(TaskInstance taskInstance);
      
    protected List<DataTableDirectoryDTO> getAllTables(TaskInstance taskInstance, IDataControllerTask.TypeOfData typeOfData) {
        DataTableConfiguration tableConfig = getDataTableConfiguration(taskInstance, typeOfData);
        return getAllTables(tableConfig);
    }
    
    protected List<DataTableDirectoryDTO> getAllTables(TaskInstance taskInstance) {
        DataTableConfiguration tableConfig = getDataTableConfiguration(taskInstance);
        return getAllTables(tableConfig);
    }
    
    protected List<DataTableDirectoryDTO> getAllTables(DataTableConfiguration tableConfig) {
        try {
            return dataTableDirMgr.findAllByDataTableConfiguration(tableConfig);
        } catch (SQLException e) {
            // The message carries the table type and suffix, to identify the configuration that
            // failed.
            throw new DataException("Error retrieving all tables for type:"
                    + tableConfig.getTableType() + " and suffix: " + tableConfig.getSuffix(), e);
        }
    }

}
