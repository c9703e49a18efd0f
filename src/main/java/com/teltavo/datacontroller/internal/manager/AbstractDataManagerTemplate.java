/*
 * Answers which dates have stored data, either for one attribute named by its display name or for
 * every table type the subclass was built with. Both constructors feed the same type list into the
 * name validator and the types field, so the single-attribute check and the all-dates query work
 * from one list. getDatesPresent picks the path: a null name goes to getAllDatesPresent, while any
 * other name is looked up, validated and checked for read access before its occurrences are
 * fetched.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.datacontroller.internal.manager.validator.NameValidator;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.joda.time.LocalDate;

public abstract class AbstractDataManagerTemplate implements IDataManagerDelete {
    
    @Inject
    protected DataColumnOccurrenceManager dataColumnOccurrenceMgr;
 
    @Inject 
    protected DataColumnDirectoryManager dataColumnDirectoryManager;
    
    protected final NameValidator validator;
 
    protected final List<DataTableType> types;
    
    public AbstractDataManagerTemplate(DataTableType type) {
        // A single type is wrapped in a one-element list so that both constructors share the same
        // setup.
        this(Lists.newArrayList(type));
    }

    public AbstractDataManagerTemplate(List<DataTableType> types) {
        validator = new NameValidator(types);
        this.types = types;
    }

    /**
     * Retrieves dates by the given attribute or user defined attribute
     * 
     * @param attributeName
     * @param startDate
     * @param endDate
     * @param credentials
     * @return the dates present, or an empty set if the attribute is invalid or not readable
     */
    public final SortedSet<LocalDate> getDatesPresent(String attributeName, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        try {
            // A null attribute name means any attribute; this path runs no validator or read check
            // of its own, and the credentials are only passed on.
            if (attributeName == null) {
                return getAllDatesPresent(startDate, endDate, credentials);   
            }

            DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(attributeName);
            // An invalid name and a denied read both give a new, empty TreeSet rather than an
            // exception, so a caller cannot tell them apart from a range with no data.
            if (!validator.isValidName(dto)) {
                return new TreeSet<>();
            } else if (! AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
                return new TreeSet<>();
            } else {
                return dataColumnOccurrenceMgr.getOccurrencesByColumn(dto, startDate, endDate);     
            }
        } catch (SQLException ex) {
            // The checked SQLException is wrapped in DataException so the public method throws
            // only unchecked exceptions.
            throw new DataException("Error getting dates", ex);
        }
    }
     
    /**
     * By default the credentials are ignored and the dates are collected over every type in types;
     * subclasses can override this to narrow the result.
     */
    protected SortedSet<LocalDate> getAllDatesPresent(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) throws SQLException {
        return dataColumnOccurrenceMgr.getOccurrencesByTableTypeList(types, startDate, endDate);
    }

}
