/*
 * Moves attribute values between in-memory attributes and per-date database tables. Each attribute
 * has one column, and a currency-valued attribute also has a paired currency-id column. The write
 * path blanks the target columns for the date unless a system property disables it, then prepares
 * column lists, string lengths and saved currencies, and hands the row writing to a subclass
 * through populateTargetTable. The read path builds a SELECT keyed by asset symbol and date, runs
 * it once over the whole table or in fixed-size IN-list chunks, and groups each non-null cell by
 * column name as (asset, value) pairs. Tuning sizes come from system properties read in the
 * constructor.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.guicy.upsert.Save;
import com.teltavo.dataaccess.dto.CurrencyDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.util.ConnectionUtil;
import com.teltavo.datacontroller.internal.manager.jdbc.JDBCHelper;
import com.teltavo.datacontroller.internal.util.SqlDateUtils;
import com.teltavo.datacontroller.internal.util.SystemPropertyUtils;
import com.teltavo.db.commons.mybatis.provider.SqlMapClientProvider;
import com.teltavo.db.commons.sql.exception.converter.SQLExceptionConverter;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Subclasses supply only populateTargetTable; the rest of the insert path and the whole read path
 * live here.
 */
public abstract class AbstractAttributeValuesJdbcManager implements AttributeValuesManager {
	
	/**
	 * Largest restrict set fetched with IN-list queries; a larger or null set switches to one
	 * query over the whole table for the date, filtered in memory.
	 */
	protected int maxRestrictSize = DEFAULT_MAX_RESTRICT_SIZE;
	/**
	 * Number of symbol placeholders in each IN-list query, and so the number of assets bound per
	 * execution.
	 */
	protected int retrieveChunkSize = DEFAULT_RETRIEVE_CHUNK_SIZE;
	/**
	 * Protected so subclasses can read it; default 50, replaced by the
	 * maxNumberSQLStatementsPerBatch system property when set.
	 */
	protected int maxNumberSQLStatementsPerBatch = DEFAULT_BATCH_SIZE;

	@Inject private AssetManager assetMgr;
	@Inject private CurrencyManager currencyMgr;
	@Inject private SqlMapClientProvider clientProvider;
	@Inject private SQLExceptionConverter converter;
	@Inject private DataTableDirectoryManager dataTableDirectoryManager;
	/**
	 * When true, insert skips the UPDATE that blanks the target columns for the date, so values of
	 * assets not written again stay in place.
	 */
	protected boolean skipNullifyColumnsEnabled;

    private static final int DEFAULT_MAX_RESTRICT_SIZE = 2050;
    private static final int DEFAULT_RETRIEVE_CHUNK_SIZE = 1045;
    private static final int DEFAULT_BATCH_SIZE = 50;

	private static final Logger LOG = Logger.getLogger(AbstractAttributeValuesJdbcManager.class);
			
	/**
	 * A default, no args constructor.
	 */
	public AbstractAttributeValuesJdbcManager() {
		super();
		// Runs after the field initializers, so the defaults assigned above are replaced by any
		// matching system property before the object is used.
		fineTuneKnobsAndDials();
	}

	/**
	 * Subclass hook that writes the rows. columnNames is the comma-joined list starting with
	 * asset_id,dt and ending in a trailing comma, and columnNameList is the same names split
	 * apart. maxLengths holds the longest value per string attribute, and currencyDTOs is null
	 * when no attribute is currency-valued.
	 */
	protected abstract void populateTargetTable(String tableName,
			List<Attribute<?>> orderedAttributes, Set<Asset> assets,
			LocalDate date, IUserCredentials credentials,
			EncryptionType encryption, 
			Map<Attribute<?>, Integer> maxLengths,
			String columnNames, 
			List<String> columnNameList, 
			String displayName,
			Map<String, CurrencyDTO> currencyDTOs) throws SQLException, IOException;

	@Override
	@Save(onUniqueException = Save.Action.RETRY)
	public void insertAttributeValuesMultipleColumns(Set<? extends Attribute<?>> attributes, Map<String, DataColumnDirectoryDTO> columns,
			Set<Asset> assets, LocalDate date, IUserCredentials credentials, EncryptionType encryption) throws SQLException, IOException {
		// Fixes one iteration order, so the column list, the nullify statement and the subclass
		// all see attributes in the same order. The set must not be empty, because the first
		// element decides the table.
		List<Attribute<?>> orderedAttributes = Lists
				.newArrayList(attributes);
		logSummaryInformationAboutAttributes(attributes, assets);

		// The first attribute's column entry supplies the table name and display name for the
		// whole call, so every attribute is written to that one table; a missing entry fails here
		// with a NullPointerException.
		DataColumnDirectoryDTO firstColumn = columns.get(orderedAttributes.get(0)
				.getName());
		String realTableName = firstColumn.getDataTableName();
		// Blanks every target column on this date across all rows before writing, so assets absent
		// from this call end with NULL rather than old values.
		if (!skipNullifyColumnsEnabled) {
			nullifyColumns(credentials, orderedAttributes, columns,
					SqlDateUtils.getJavaSqlDate(date), realTableName);
		}
		// Example: attributes price (currency-valued) and name give
		// "asset_id,dt,price_col,price_cur_col,name_col,".
		String columnNames = getCommaSeparatedListOfColumns(orderedAttributes,
				columns);
		// String.split drops the trailing empty entry, so the list holds exactly the column names
		// with no blank last element.
		List<String> columnNameList = new ArrayList<String>(
				Arrays.asList(columnNames.split(",")));
		Map<Attribute<?>, Integer> maxLength = getMaxLengthForStringAttributes(orderedAttributes);
		// May persist newly seen currencies before any row is written, and returns null when no
		// attribute is currency-valued.
		Map<String, CurrencyDTO> currencyDTOs = getCurrencyDTOMap(
				orderedAttributes, assets, credentials, encryption);
		try {
			populateTargetTable(realTableName, orderedAttributes, assets, date,
					credentials, encryption, maxLength, columnNames,
					columnNameList, firstColumn.getDataTableDisplayName(),
					currencyDTOs);
		} catch (SQLException se) {
			// Only an SQLException from the subclass write is converted; SQLExceptions from
			// nullifyColumns propagate unchanged.
			throw converter.convert(se);
		}
	}

	@Override
	public final Map<String, List<Pair<Asset, Object>>> getColumnNameToValuesMap(
			Collection<DataColumnDirectoryDTO> dtos, String tableName,
			LocalDate date, Set<Asset> restrictSet) throws SQLException {
		// Loads the full asset and currency maps, then delegates; resolveAsset adds any asset it
		// has to look up to the asset map passed down.
		Map<String, Asset> assets = assetMgr.getMap();
		Map<Integer, Currency> currencies = currencyMgr.getIdMap();
		return getColumnNameToValuesMap(dtos, tableName, date, restrictSet, assets, currencies);
	}

	@Override
	public final Map<String, List<Pair<Asset, Object>>> getColumnNameToValuesMap(
            Collection<DataColumnDirectoryDTO> dtos, String tableName,
            LocalDate date, Set<Asset> restrictSet, Map<String, Asset> assets, Map<Integer, Currency> currencies)
            throws SQLException {

		// Filled by getNumberOfCurrencyColumns with an empty list per requested column, so every
		// column appears in the result even when no row has a value.
		final Map<String, List<Pair<Asset, Object>>> columnNameToValuesMap = Maps
				.newHashMap();
		int numCurrencyColumns = getNumberOfCurrencyColumns(dtos,
				columnNameToValuesMap);
		// One leading column for the symbol, one per requested column and one more per currency
		// column. Example: price with a currency plus name gives 2 + 1 + 1 = 4.
		int numColumns = getNumberOfColumns(dtos.size(), numCurrencyColumns);
		// The Boolean half says whether this method must close the connection itself; the finally
		// block passes it to close.
		final Pair<Connection, Boolean> connPair = ConnectionUtil.getConnectionPair(clientProvider.get());
        Connection connection = null;
        try {
            connection = connPair.getLeft();
            final java.sql.Date sqlDate = SqlDateUtils.getJavaSqlDate(date);
            // Null or oversized restrict sets use one query for the whole date and filter rows in
            // memory; smaller sets use IN-list queries. With the default limit of 2050, a set of
            // 2050 assets goes by chunks and one of 2051 by the whole-table query.
            if (weNeedTooManyAssets(restrictSet)) {
                String sql = getBatchSqlString(tableName, dtos, date);
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setDate(1, sqlDate);
                    // The restrict set is passed on, so rows of other assets are dropped while
                    // parsing; when it is null every row is kept.
                    parseResultSet(ps.executeQuery(), columnNameToValuesMap, dtos,
                            numColumns, restrictSet, assets, currencies);
                }
            } else {
                // The IN list has a fixed number of placeholders, so one prepared statement serves
                // every chunk. Example with the default 1045: 1500 assets give two executions, of
                // 1045 and then 455 symbols. An empty set gives chunkSize 0 and runs no query.
                final int chunkSize = Math.min(restrictSet.size(), retrieveChunkSize);
                String sql = getBatchSqlStringPerAsset(tableName, dtos, date,
                        chunkSize);
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setDate(1, sqlDate);
                    int counter = 0;
                    for (Asset a : restrictSet) {
                        // Parameter 1 is the date, so symbols fill parameters 2 through
                        // chunkSize+1; the date stays bound across executions.
                        ps.setString(2 + counter++, a.getSymbol());
                        if (counter == chunkSize) {
                            // The SQL already limits rows to this chunk, so no restrict set is
                            // passed and no filtering happens in memory.
                            parseResultSet(ps.executeQuery(), columnNameToValuesMap, dtos,
                                    numColumns, null, assets, currencies);
                            counter = 0;
                        }
                    }
                    if (counter > 0) {
                        // Unused placeholders of the last chunk are bound to NULL, which matches
                        // no symbol in the IN list. In the example, 590 placeholders are filled
                        // after the 455 real symbols.
                        while (counter < chunkSize) {
                            ps.setString(2 + counter++, null);
                        }
                        parseResultSet(ps.executeQuery(), columnNameToValuesMap, dtos,
                                numColumns, null, assets, currencies);
                    }
                }
            }
        } catch (SQLException ex) {
            // SQL failures from either path surface as DataException.
            throw new DataException("Error retrieving batch of attributes", ex);
        }
        finally {
        	// Runs whether or not the query failed; the connection is closed only when the pair
        	// said this method owns it.
        	close(connection, connPair.getRight());
        }
		return columnNameToValuesMap;
	}

	/**
	 * Closes only when asked; a close failure is printed and swallowed, so it cannot replace the
	 * result or an exception already thrown.
	 */
	private void close(Connection connection, Boolean weMustCloseManuallyAfterFinished) {
		if(connection != null) {
			if(weMustCloseManuallyAfterFinished) {
				try {
					connection.close();
				} catch (SQLException ex) {
					// We ignore this.
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * True for a null set or one above maxRestrictSize; this decides which query strategy
	 * getColumnNameToValuesMap uses.
	 */
	public final boolean weNeedTooManyAssets(Set<Asset> restrictSet) {
		return restrictSet == null || restrictSet.size() > maxRestrictSize;
	}

	/**
	 * Counts result-set columns: the symbol column plus the value and currency columns.
	 */
	public final int getNumberOfColumns(int numberOfAttributes,
			int numCurrencyColumns) {
		return numberOfAttributes + 1 + numCurrencyColumns;
	}

	/**
	 * Besides counting DTOs that name a currency column, registers an empty value list per column
	 * name; duplicate column names share one list.
	 */
	private int getNumberOfCurrencyColumns(
			Collection<DataColumnDirectoryDTO> dtos,
			final Map<String, List<Pair<Asset, Object>>> columnNameToValuesMap) {
		int numCurrencyColumns = 0;
		for (DataColumnDirectoryDTO dto : dtos) {
			if(dto.getCurrencyColumnName() != null) numCurrencyColumns++;
			if (columnNameToValuesMap.get(dto.getColumnName()) == null) {
				columnNameToValuesMap.put(dto.getColumnName(),
						new ArrayList<Pair<Asset, Object>>());
			}
		}
		return numCurrencyColumns;
	}

	/**
	 * Builds the mapping from result-set index to value list using the metadata, then reads every
	 * row. A null restrict set keeps all rows; otherwise only rows whose symbol is in the set are
	 * kept.
	 */
	private void parseResultSet(
			ResultSet rs,
			Map<String, List<Pair<Asset, Object>>> columnNameToValuesMap,
			Collection<DataColumnDirectoryDTO> dtos, int numColumns,
			Set<Asset> restrictSet,
			Map<String, Asset> assets,
			Map<Integer, Currency> currencies) throws SQLException {
		ColumnInfo columnInfo = buildColumnInfo(rs, numColumns, dtos, columnNameToValuesMap);
		if (restrictSet == null) {
			parseResultSet(rs, columnInfo, assets, currencies);
		} else {
			Set<String> restrictAssetId = buildRestrictAssetIdSet(restrictSet);
			parseResultSet(rs, columnInfo, restrictAssetId, assets, currencies);
		}
	}

	/**
	 * Keeps every row; used by the unrestricted whole-table query and by every chunk query.
	 */
	private void parseResultSet(ResultSet rs, ColumnInfo columnInfo, Map<String, Asset> assets,
			Map<Integer, Currency> currencies) throws SQLException {
		while (rs.next()) {
			String primarySymbol = rs.getString(1);
			Asset a = resolveAsset(primarySymbol, assets);
			parseResultSetForAsset(a, rs, columnInfo, currencies);
		}
	}

	/**
	 * Skips rows whose symbol is not in the restrict set before resolving the asset, so assets
	 * outside the set are never looked up.
	 */
	private void parseResultSet(ResultSet rs, ColumnInfo columnInfo,
			Set<String> restrictAssetId,
			Map<String, Asset> assets,
			Map<Integer, Currency> currencies) throws SQLException {
		while (rs.next()) {
			String primarySymbol = rs.getString(1);
			if (!restrictAssetId.contains(primarySymbol)) continue;
			Asset a = resolveAsset(primarySymbol, assets);
			parseResultSetForAsset(a, rs, columnInfo, currencies);
		}
	}

	/**
	 * Walks the columns from 2, since column 1 is the symbol, and appends each non-null cell to
	 * its column's list as (asset, value). A NULL cell adds nothing, so each list holds only
	 * assets that have a value.
	 */
	private void parseResultSetForAsset(Asset a, ResultSet rs, ColumnInfo columnInfo, Map<Integer, Currency> currencies) throws SQLException {
		for (int i = 2; i <= columnInfo.getNumberOfColumns(); i++) {
			Object val = rs.getObject(i);
			if (!rs.wasNull()) {
				// For a currency-valued column the next column holds the currency id. The loop
				// index moves past it, the id is parsed as an Integer and looked up, and the
				// amount, which must be a Double, is wrapped in a CurrencyValue. Index i+1 shares
				// the value column's list, so the pair lands in that same list.
				if(columnInfo.isCurrencyColumn(i)) {
					i++;
					String currId = rs.getString(i);
					Currency curr = currencies.get(Integer.valueOf(currId));
					CurrencyValue currencyValue = new CurrencyValue(curr, (Double) val);
					columnInfo.addColumnValues(i, Pair.of(a, (Object)currencyValue));
					continue;
				}
				columnInfo.addColumnValues(i, Pair.of(a, val));
			}
		}
	}
	/**
	 * Looks up the symbol in the supplied map. On a miss it asks the asset manager and caches the
	 * result in that same map, so later rows and later chunks reuse it.
	 */
	private Asset resolveAsset(String primarySymbol, Map<String, Asset> assets) throws SQLException {
		Asset a = assets.get(primarySymbol);
		if (a == null) {
			a = assetMgr.getAsset(primarySymbol);
			assets.put(primarySymbol, a);
		}
		return a;
	}

	/**
	 * Maps each result-set index to the value list of its column by reading column names from the
	 * metadata. The column after a currency-valued one is not looked up by name; it is paired with
	 * the preceding column's list, matching the order in which getBatchSqlString writes them.
	 */
	private ColumnInfo buildColumnInfo(ResultSet rs, int numColumns, Collection<DataColumnDirectoryDTO> dtos,
			Map<String, List<Pair<Asset, Object>>> columnNameToValuesMap) throws SQLException {
		Map<String, DataColumnDirectoryDTO> columns = buildColumnsByColumnNameMap(dtos);
		ColumnInfo columnInfo = new ColumnInfo(numColumns);
		ResultSetMetaData rsmd = rs.getMetaData();
		for (int i = 2; i <= numColumns; i++) {
			// The metadata name must equal a DTO column name; otherwise column is null and the
			// currency check below throws.
			String columnName = rsmd.getColumnName(i);
			DataColumnDirectoryDTO column = columns.get(columnName);
			columnInfo.setColumn(i, columnNameToValuesMap.get(columnName));
			boolean isCurrencyColumn = column.getCurrencyColumnName() != null;
			columnInfo.setIsCurrencyColumn(i, isCurrencyColumn);
			if(isCurrencyColumn) {
				i++;
				// The currency column shares the value list of the column it belongs to.
				columnInfo.setColumn(i, columnNameToValuesMap.get(columnName));
			}
		}
		return columnInfo;
	}

	/**
	 * Indexes DTOs by column name; a later DTO with the same name replaces an earlier one.
	 */
	private Map<String, DataColumnDirectoryDTO> buildColumnsByColumnNameMap(
			Collection<DataColumnDirectoryDTO> dtos) {
		Map<String, DataColumnDirectoryDTO> columns = Maps.newHashMap();
		for (DataColumnDirectoryDTO dto : dtos) {
			columns.put(dto.getColumnName(), dto);
		}
		return columns;
	}

	/**
	 * Collects the symbols of the restrict set, since rows are matched on the symbol in result
	 * column 1. A null set yields an empty set.
	 */
	private Set<String> buildRestrictAssetIdSet(Set<Asset> restrictSet) {
		Set<String> assetIdToSkip = Sets.newHashSet();
		if (restrictSet != null) {
			for (Asset a : restrictSet) {
				assetIdToSkip.add(a.getSymbol());
			}
		}
		return assetIdToSkip;
	}

	/**
	 * Builds SELECT a.primary_symbol, t.col... FROM table t JOIN asset a ON a.asset_id=t.asset_id
	 * WHERE dt=?, placing each currency column right after its value column. For tables other than
	 * model-asset tables it adds AND (t.c1 IS NOT NULL OR cur1 IS NOT NULL OR ...), so rows whose
	 * requested columns are all null are not returned.
	 */
	private String getBatchSqlString(String tableName,
			Collection<DataColumnDirectoryDTO> dtos, LocalDate date) {
		StringBuilder sqlBuidler = new StringBuilder();
        StringBuilder sqlNotNullPartBuilder = new StringBuilder();
        sqlNotNullPartBuilder.append(" AND (");
		sqlBuidler.append("SELECT a.primary_symbol");
		int count = 0;
        for (DataColumnDirectoryDTO dataColInfo : dtos) {
			String colName = dataColInfo.getColumnName();
            String curColName = dataColInfo.getCurrencyColumnName();
			// The column order written here fixes the result-set indexes that buildColumnInfo and
			// parseResultSetForAsset rely on.
			sqlBuidler.append(", ").append("t.").append(colName);
            if (count > 0) {
                sqlNotNullPartBuilder.append(" OR ");
            }
			sqlNotNullPartBuilder.append("t.").append(colName).append(" IS NOT NULL");
            count++;
			if(curColName != null) {
				sqlBuidler.append(", ").append(curColName);
                // count was already incremented for the value column, so the OR separator is
                // always written before the currency term.
                if (count > 0) {
                    sqlNotNullPartBuilder.append(" OR ");
                }
                sqlNotNullPartBuilder.append(curColName).append(" IS NOT NULL");
			}
		}
		sqlNotNullPartBuilder.append(")");
		sqlBuidler.append(" FROM ").append(tableName)
			.append(" t JOIN asset a ON a.asset_id=t.asset_id ")
			.append("WHERE dt=?");
        // Model-asset tables return rows even when every requested column is null.
        if (!isModelAssetTable(tableName)) {
            sqlBuidler.append(sqlNotNullPartBuilder.toString());
        }
		return sqlBuidler.toString();
	}

    /**
     * Queries the directory for all model-asset tables on each call and compares names exactly; a
     * lookup failure becomes a DataException.
     */
    private boolean isModelAssetTable(String tableName) {
        List<DataTableDirectoryDTO> allModelAssetTables = null;
        try {
            allModelAssetTables = dataTableDirectoryManager.findAllByTableType(DataTableType.MODEL_ASSET);
        } catch (SQLException e) {
            throw new DataException("Could not look up model asset tables", e);
        }
        for (DataTableDirectoryDTO table : allModelAssetTables) {
            if (table.getTableName().equals(tableName)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Appends AND a.primary_symbol IN (?, ?, ...) with chunkSize placeholders, and at least one
	 * even when chunkSize is 0. Example: chunkSize 3 gives IN (?, ?, ?).
	 */
	private String getBatchSqlStringPerAsset(String tableName,
			Collection<DataColumnDirectoryDTO> dtos, LocalDate date, int chunkSize) {
		StringBuilder sqlBuidler = new StringBuilder();
		sqlBuidler.append(getBatchSqlString(tableName, dtos, date))
				.append(" AND a.primary_symbol IN (?");
		for(int i = 1; i < chunkSize; i++) {
			sqlBuidler.append(", ").append("?");
        }
        sqlBuidler.append(")");
		return sqlBuidler.toString();
	}

	/**
	 * Runs the UPDATE on the provider's current connection, which this method neither opens nor
	 * closes; only the statement is closed here.
	 */
	private final void nullifyColumns(IUserCredentials credentials,
			List<Attribute<?>> orderedAttributes,
			Map<String, DataColumnDirectoryDTO> columns,
			java.sql.Date date, String tableName) throws SQLException {
		LOG.debug("Enter nullifyColumns");
		String sql = getSqlToNullifyColumn(orderedAttributes, columns, tableName);
		Connection conn = clientProvider.get().getCurrentConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
    		ps.setDate(1, date);
    		JDBCHelper.executePreparedStatement(clientProvider.get(), ps);
        }
		LOG.debug("Exit nullifyColumns");
	}

	/**
	 * Builds UPDATE table SET  c1=NULL, c1cur=NULL, c2=NULL WHERE dt = ?, adding the currency
	 * column for currency-unit attributes. There is no asset condition, so every row on that date
	 * is affected.
	 */
	private String getSqlToNullifyColumn(List<Attribute<?>> orderedAttributes,
			Map<String, DataColumnDirectoryDTO> columns, String tableName) throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(tableName).append(" SET ");
		for (int i = 0; i < orderedAttributes.size(); i++) {
			Attribute<?> attribute = orderedAttributes.get(i);
			DataColumnDirectoryDTO dataColumn = columns.get(attribute.getName());
			sb.append(" ");
			sb.append(dataColumn.getColumnName());
			sb.append("=NULL,");
			// Currency pairing here follows the attribute's unit type, as in
			// getCommaSeparatedListOfColumns; the read path uses the DTO's currency column name
			// instead.
			if(UnitType.CURRENCY_VALUE_UNITS.contains(attribute.getUnitType())) {
				sb.append(" ");
				sb.append(dataColumn.getCurrencyColumnName());
				sb.append("=NULL,");
			}
		}
		// Overwrites the trailing comma with a space so the SET list ends cleanly before WHERE.
		sb.setCharAt(sb.length() - 1, ' ');
		sb.append(" WHERE dt = ?");
		return sb.toString();
	}

	/**
	 * Reads each tuning value from system properties, falling back to the defaults; called from
	 * the constructor.
	 */
	private void fineTuneKnobsAndDials() {
		skipNullifyColumnsEnabled = SystemPropertyUtils.getValueForProperty("skipNullifyColumns", Boolean.FALSE);
		if(skipNullifyColumnsEnabled) {
			LOG.info("Skip nullify columns enabled (existing data, if present, will not be overwritten)");
		}
		maxRestrictSize = SystemPropertyUtils.getValueForProperty("maxRestrictSize", DEFAULT_MAX_RESTRICT_SIZE);
		retrieveChunkSize = SystemPropertyUtils.getValueForProperty("retrieveChunkSize", DEFAULT_RETRIEVE_CHUNK_SIZE);
		maxNumberSQLStatementsPerBatch = SystemPropertyUtils.getValueForProperty("maxNumberSQLStatementsPerBatch", DEFAULT_BATCH_SIZE);
	}

	/**
	 * With HIDE_VALUE_AND_MEMBERSHIP, currency collection visits every asset instead of only those
	 * the attribute contains.
	 */
	protected final boolean isHidingValueAndMembershipRequired(EncryptionType encryption) {
		return encryption == EncryptionType.HIDE_VALUE_AND_MEMBERSHIP;
	}

	/**
	 * Starts with the fixed asset_id and dt columns and appends each attribute's column, followed
	 * by its currency column for currency units. Every name keeps a trailing comma, and a missing
	 * column entry throws NullPointerException.
	 */
	protected String getCommaSeparatedListOfColumns(List<Attribute<?>> orderedAttributes,
			Map<String, DataColumnDirectoryDTO> columns) throws SQLException {
		String columnNameList = "asset_id,dt,";
        for (Attribute<?> attribute : orderedAttributes) {
			DataColumnDirectoryDTO dataColumn = columns.get(attribute.getName());
            columnNameList += dataColumn.getColumnName() + ",";
            if (UnitType.CURRENCY_VALUE_UNITS.contains(attribute.getUnitType())) {
                columnNameList += dataColumn.getCurrencyColumnName() + ",";
            }
        }
		return columnNameList;
	}

	/**
	 * Gathers the currencies used by currency-valued attributes for the given assets, and saves
	 * them through the currency manager when any are found. It then returns the manager's full DTO
	 * map, so the subclass can turn each Currency into its DTO. Returns null when no attribute is
	 * currency-valued.
	 */
	protected Map<String, CurrencyDTO> getCurrencyDTOMap(List<Attribute<?>> orderedAttributes,
			Set<Asset> assets, IUserCredentials credentials, EncryptionType encryption) {
		Set<Attribute<CurrencyValue>> currencyAttributes = selectCurrencyAttributes(orderedAttributes);
		Set<Currency> currenciesToAdd = getCurrencies(currencyAttributes, assets, encryption, credentials );
		if (!currenciesToAdd.isEmpty()) {
			// Runs before the manager's DTO map is read, so that map is fetched after the save.
			currencyMgr.saveSet(currenciesToAdd, credentials);
		}
		if(!currencyAttributes.isEmpty()) {
			LOG.debug("found currencies in this attribute set");
			return currencyMgr.getCurrencyDTOMap();
		} else {
			LOG.debug("found no currencies in this attribute set"); 
			return null;
		}
	}

	/**
	 * Casts each currency-unit attribute to an Attribute of CurrencyValue; the set removes
	 * duplicates by attribute equality.
	 */
	private Set<Attribute<CurrencyValue>> selectCurrencyAttributes(List<Attribute<?>> orderedAttributes) {
		Set<Attribute<CurrencyValue>> currencyAttributes = Sets.newHashSet();
		for (Attribute<?> attribute : orderedAttributes) {
			if(UnitType.CURRENCY_VALUE_UNITS.contains(attribute.getUnitType())) {
				currencyAttributes.add(Attribute.cast(attribute, CurrencyValue.class));
			}
		}
		return currencyAttributes;
	}

	private Set<Currency> getCurrencies(Set<Attribute<CurrencyValue>> currencyAttributes,
			Set<Asset> assets, EncryptionType encryption, IUserCredentials credentials) {
		Set<Currency> currenciesToAdd = new HashSet<Currency>();
		for (Attribute<CurrencyValue> attribute : currencyAttributes) {
			if(UnitType.CURRENCY_VALUE_UNITS.contains(attribute.getUnitType())) {
				currenciesToAdd.addAll(getCurrenciesFromAttribute(assets, encryption, attribute));
			}
		}
		return currenciesToAdd;
	}

	/**
	 * Skips assets the attribute does not contain unless hiding is required, in which case every
	 * asset is asked; null CurrencyValues are ignored either way.
	 */
	private Set<Currency> getCurrenciesFromAttribute(Collection<Asset> assets,
			EncryptionType encryption, Attribute<CurrencyValue> attribute) {
		boolean hidingValueAndMembershipRequired = isHidingValueAndMembershipRequired(encryption);
		Set<Currency> currenciesToAdd = new HashSet<Currency>();
		for (Asset asset : assets) {
			if(hidingValueAndMembershipRequired || attribute.containsAsset(asset)) {
				CurrencyValue cv = attribute.get(asset);
				if(cv != null) {
					Currency currency = cv.getCurrency();
					currenciesToAdd.add(currency);
				}
			}
		}
		return currenciesToAdd;
	}

	/**
	 * Looks up by currency ID and throws IllegalStateException instead of returning null, so a
	 * subclass never gets a missing DTO back.
	 */
	protected final CurrencyDTO getCurrencyDTO(Currency currency, Map<String, CurrencyDTO> currencyDTOs) {
		CurrencyDTO dto = currencyDTOs.get(currency.getID());
		if(dto == null) {
			throw new IllegalStateException("Could not find currency id " +currency.getID()+ " in the DTO map!!");
		}
		return dto;
	}

	/**
	 * Records, for each string-unit attribute, the length of its longest non-null value, with a
	 * floor of 1. Example: values "ab", "xyz" and null give 3; only nulls give 1.
	 */
	protected Map<Attribute<?>, Integer> getMaxLengthForStringAttributes(List<Attribute<?>> orderedAttributes) {

		Map<Attribute<?>, Integer> maxLengthMap = Maps.newHashMap();
		for (Attribute<?> att : orderedAttributes) {
			if (UnitType.STRING_UNITS.contains(att.getUnitType())) {
				int maxL = 1;

				Attribute<String> textAtt = Attribute.cast(att, String.class);
				for (String val : textAtt.values()) {
					if (val != null && maxL < val.length()) {
						maxL = val.length();
					}
				}

				maxLengthMap.put(att, maxL);
			}
		}
		return maxLengthMap;
	}
	
	/**
	 * Returns at once unless debug logging is on, so the loop over attributes runs only when its
	 * output is logged.
	 */
	protected final void logSummaryInformationAboutAttributes(
			Set<? extends Attribute<?>> attributes, Set<Asset> assets) {
		if (!LOG.isDebugEnabled()) {
			return;
		}

		LOG.debug(String.format("Number of assets: %d", assets.size()));
		LOG.debug(String.format("Number of attributes: %d", attributes.size()));
		LOG.debug(String.format("Total values: %d", assets.size()
				* attributes.size()));

		int nonNulls = 0;
		for (Attribute<?> attribute : attributes) {
			LOG.debug(String.format("Attribute %s    # assets %d",
					attribute.getName(), attribute.size()));
			nonNulls += attribute.size();
		}

		LOG.debug(String.format("Nonnulls: %d", nonNulls));
		// Density is the share of filled cells; for example, 30 values over 10 assets and 5
		// attributes gives 0.6.
		LOG.debug(String.format("Density: %f", (double) nonNulls
				/ (assets.size() * attributes.size())));
	}
	
	/**
	 * Per-query lookup indexed by result-set column number: which value list a column feeds, and
	 * whether it is a currency-valued column whose currency id follows.
	 */
	private static final class ColumnInfo {
		private final List<Pair<Asset, Object>>[] columns;
		private final boolean[] currencyColumns;
		private final int numberOfColumns;

		@SuppressWarnings("unchecked")
		public ColumnInfo(int numberOfColumns) {
			super();
			this.numberOfColumns = numberOfColumns;
			// Sized numberOfColumns + 1 so 1-based JDBC indexes can be used directly; slots 0 and
			// 1 stay empty because column 1 is the symbol.
			columns = new List[numberOfColumns +1];
			currencyColumns = new boolean[numberOfColumns +1];
		}

		public int getNumberOfColumns() {
			return numberOfColumns;
		}

		public void addColumnValues(int index, Pair<Asset, Object> columnValues) {
			columns[index].add(columnValues);
		}

		public boolean isCurrencyColumn(int index) {
			return currencyColumns[index];
		}

		public void setIsCurrencyColumn(int index, boolean isCurrencyColumn) {
			currencyColumns[index] = isCurrencyColumn;
		}

		public void setColumn(int index, List<Pair<Asset, Object>> column) {
			columns[index] = column;
		}
	}

}
