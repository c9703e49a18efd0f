package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.DataColumnOccurrenceDAO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataColumnOccurrenceDTO;
import com.teltavo.dataaccess.key.DataColumnOccurrenceKey;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * Class that manages the DataColumnOccurrence table in the system
 *
 */
public final class DataColumnOccurrenceManager {
	/**
	 * This DAO provides interaction with the DataColumnOccurrence table
	 */
	@Inject
	private DataColumnOccurrenceDAO dataColumnOccurrenceDAO_;

	/**
	 *Manager class to give access to data columns related information.
	 */
	@Inject
	private DataColumnDirectoryManager dataColumnDirMgr;

	/**
	 * Indicates whether a column has a data point on the specified date
	 *
	 * @param columnName The name of the column
	 * @param date The date to check for
	 * @return True if the specified column has an occurrence point on the date,
	 * otherwise false.
	 * @throws SQLException
	 */
	boolean hasOccurrence(String columnName, LocalDate date)
			throws SQLException {

		// The occurrence table is keyed by column id, so the display name is resolved to its
		// directory entry first.
		DataColumnDirectoryDTO dto = dataColumnDirMgr.getDataColumnByDisplayName(columnName);
		return dataColumnOccurrenceDAO_.isDatePresentByColumnId(dto.getDataColumnId(), date);
	}

	/**
	 * Indicates whether a columns exist on the date specified. Similar to
	 * hasOccurrence but takes multiple column Ids and returns column Ids that
	 * have occurrences on the given date.
	 *
	 * @param columnIds list of column IDs which to check
	 * @param date The Date to use.
	 * @return a list of column Ids that have an occurrence on the input date.
	 */
	List<Integer> hasOccurrenceById(Collection<Integer> columnIds,
			LocalDate date) throws SQLException {

		return dataColumnOccurrenceDAO_.getOccurrencesByColumnIdsAndDate(columnIds, date);
	}

	/**
	 * Returns an ordered SortedSet of the dates for which the specified column has
	 * a data point
	 *
	 * @param column The column to get occurrences for
	 * @param minDate The inclusive min bound
	 * @param maxDate The inclusive max bound
	 * @return A SortedSet of the dates that a column occurs ordered from earliest to latest
	 * @throws SQLException
	 */
	SortedSet<LocalDate> getOccurrencesByColumn(DataColumnDirectoryDTO column,
			LocalDate minDate, LocalDate maxDate) throws SQLException {

		// Copying into a TreeSet gives ascending date order and drops duplicate dates, whatever
		// order the DAO returns.
		return new TreeSet<>(dataColumnOccurrenceDAO_.findDatesPresentByColumnId(column.getDataColumnId(), minDate, maxDate));
	}

	/**
	 * Gets the sorted display names of the columns which have an occurrence on the input date
	 *
	 * @param date
	 * @throws SQLException
	 */
	SortedSet<String> getColumnDisplayNamesByDate(LocalDate date) throws SQLException {

		// The TreeSet orders names by natural String order, which is case-sensitive: "Z" sorts
		// before "a".
		return new TreeSet<String>(dataColumnOccurrenceDAO_.findAllColumnDisplayNamesByDate(date));
	}

	/**
	 * Gets an ordered SortedSet of dates for which columns of the specified table type have an
	 * occurrence.
	 *
	 * @param dataTableType The DataTableType to search
	 * @param minDate The inclusive min bound
	 * @param maxDate The inclusive max bound
	 * @return A SortedSet of the dates that a column occurs ordered from earliest to latest
	 * @throws SQLException
	 */
	SortedSet<LocalDate> getOccurrencesByTableType(DataTableType dataTableType,
			LocalDate minDate, LocalDate maxDate) throws SQLException {

		return new TreeSet<>(dataColumnOccurrenceDAO_.findDatesPresentByTableType(dataTableType, minDate, maxDate));
	}

	/**
	 * Gets an ordered SortedSet of dates for which columns of the list of specified table types have
	 * an occurrence.
	 *
	 * @param dataTableTypes
	 * @param minDate The inclusive min bound
	 * @param maxDate The inclusive max bound
	 * @return A SortedSet of the dates that the columns occur ordered from earliest to latest
	 * @throws SQLException
	 */
	SortedSet<LocalDate> getOccurrencesByTableTypeList(List<DataTableType> dataTableTypes,
			LocalDate minDate, LocalDate maxDate) throws SQLException {

		List<LocalDate> dates = dataColumnOccurrenceDAO_.findDatesPresentByTableTypeList(dataTableTypes, minDate, maxDate);
		// Sorting and de-duplication happen here, so callers get ascending unique dates whatever
		// order the DAO returns.
		return new TreeSet<LocalDate>(dates);
	}

	/**
	 * Gets an ordered SortedSet of dates for which the specified list of columns have an occurrence.
	 *
	 * @param names A list of the unique names of the columns.
	 * @param minDate
	 * @param maxDate
	 * @return A SortedSet of the dates ordered from earliest to latest
	 * @throws SQLException
	 */
	SortedSet<LocalDate> getOccurrencesByColumnDisplayNames(Collection<String> names, LocalDate minDate,
			LocalDate maxDate) throws SQLException {

		List<LocalDate> dates = dataColumnOccurrenceDAO_.findDatesPresentByColumnDisplayNames(names, minDate, maxDate);
		// Same as above: ascending unique dates, independent of the order the DAO returns them in.
		return new TreeSet<LocalDate>(dates);
	}

	/**
	 * Adds an occurrence entry to the DataColumnOccurrence table with the specified parameters
	 *
	 * @param column The column to add the occurrence for
	 * @param date The date to add the occurrence for
	 * @param credentials The IUserCredentials recorded as the last modifying user
	 * @throws SQLException
	 */
	void addOccurrence(DataColumnDirectoryDTO column, LocalDate date,
			IUserCredentials credentials) throws SQLException {

		DataColumnOccurrenceDTO dto = new DataColumnOccurrenceDTO();

		dto.setDataColumnId(column.getDataColumnId());
		dto.setDate(date);
		dto.setLastModifiedByUser(credentials.getId());

		// Only the column id, date and modifying user id are set on the new row.
		dataColumnOccurrenceDAO_.saveOrUpdate(dto);
	}

	/**
	 * Removes the occurrence of the specified column on the given date, or all its occurrences
	 * if the date is null.
	 *
	 * @param column The column to delete occurrences for
	 * @param date The date of the occurrence to delete, or null to delete all of them
	 * @throws SQLException
	 */
	void removeOccurrence(DataColumnDirectoryDTO column, LocalDate date)
			throws SQLException {

		// if date equals null then we should remove the entire column
		if (date == null) {
			// A null date removes every occurrence of the column.
			dataColumnOccurrenceDAO_.deleteAll(column.getDataColumnId());
		}
		else {

			// Querying the range [date, date] checks just that one day, so a delete is issued only
			// when the row is present.
			List<LocalDate> dates = dataColumnOccurrenceDAO_.findDatesPresentByColumnId(column.getDataColumnId(), date, date);
			if (dates.contains(date)) {
				DataColumnOccurrenceKey pKey = new DataColumnOccurrenceKey(column.getDataColumnId(), date);
				dataColumnOccurrenceDAO_.delete(pKey);
			}
		}
	}

	/**
	 * Removes all occurrences of the specified column from the DataColumnOccurrence table
	 *
	 * @param columnName
	 * @throws SQLException
	 */
	void removeAllOccurrences(String columnName) throws SQLException {

		dataColumnOccurrenceDAO_.deleteColumn(columnName);
	}

	/**
	 * @param attrName The symbol to check range for
	 * @param minDate The min inclusive date to check
	 * @param maxDate The max inclusive date to check
	 * @return The bounding dates of the attribute's occurrences between minDate and maxDate, o.w.
	 * 	the empty set to indicate that there are no occurrences for the attribute in the specified
	 * 	time range.
	 * @throws SQLException
	 */
	SortedSet<LocalDate> getAttributeDateRange(String attrName, LocalDate minDate,
			LocalDate maxDate) throws SQLException {

		//TreeSet ordered by default the date
		SortedSet<LocalDate> dateRange = Sets.newTreeSet();
		// The DAO returns an empty map when the column has no occurrences in the range; otherwise
		// it returns bounds under "mindate" and "maxdate".
		Map<String, LocalDate> dateRangeMap = dataColumnOccurrenceDAO_.getDateRange(attrName, minDate, maxDate);

		// Only added the dates if the query was able to return values.
		if (!dateRangeMap.isEmpty()) {
			// If the first and last occurrence fall on the same day, the set holds one date, not
			// two. Callers must not assume size 2.
			dateRange.add(dateRangeMap.get("mindate"));
			dateRange.add(dateRangeMap.get("maxdate"));
		}

		return dateRange;
	}

	/**
	 * Get the date range for multiple columns passed in the list between the two input dates
	 * @param columnNames
	 * @param minDate
	 * @param maxDate
	 * @param credentials
	 * @return the empty set if the user cannot read any of the columns
	 * @throws SQLException
	 */
	SortedSet<LocalDate> getAttributeDateRangeBetweenNames(List<String> columnNames, LocalDate minDate,
			LocalDate maxDate, IUserCredentials credentials) throws SQLException {

		SortedSet<LocalDate> dateRange = Sets.newTreeSet();

		// A single unreadable column makes the whole call return the empty set before any query
		// runs. An empty name list skips this check.
		for (String column : columnNames) {
			if (!dataColumnDirMgr.canRead(column, credentials)) {
				return dateRange;
			}
		}

		Map<String, LocalDate> dateRangeMap = dataColumnOccurrenceDAO_.getDateRangeBetweenNames(columnNames, minDate, maxDate);
		// As in getAttributeDateRange, equal bounds collapse to a one-element set.
		if (!dateRangeMap.isEmpty()) {
			dateRange.add(dateRangeMap.get("mindate"));
			dateRange.add(dateRangeMap.get("maxdate"));
		}

		return dateRange;
	}

}
