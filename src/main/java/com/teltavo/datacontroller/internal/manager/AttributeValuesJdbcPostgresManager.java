package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dto.CurrencyDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.datacontroller.internal.manager.jdbc.JDBCHelper;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;
import com.teltavo.datacontroller.internal.util.SqlDateUtils;
import com.teltavo.db.commons.mybatis.provider.SqlMapClientProvider;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Implementation for Postgres.
 * 
 */
public class AttributeValuesJdbcPostgresManager extends AbstractAttributeValuesJdbcManager {

    private static final Logger LOG = Logger.getLogger(AttributeValuesJdbcPostgresManager.class);

    /**
     * These three characters and the NULL marker must stay in step with the options hardcoded in
     * getCopySql. Changing one without the other makes COPY misread the rows.
     */
    private static final String CSV_FILE_DELIMITER = "|";
    private static final char BULK_COPY_QUOTE_CHAR = '\'';
    private static final char BULK_COPY_ESCAPE_CHAR = '@';
    /**
     * An unquoted field equal to this text loads as SQL NULL. In CSV format a quoted field with
     * the same text does not.
     */
    private static final String POSTGRES_NULL = "NULL";

    @Inject
    private SqlMapClientProvider clientProvider;
    @Inject
    private TemporaryTableManager temporaryTableManager;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void populateTargetTable(String realTableName, List<Attribute<?>> orderedAttributes, Set<Asset> assets, LocalDate date, IUserCredentials credentials,
            EncryptionType encryption, Map<Attribute<?>, Integer> maxLength, String columnNames, List<String> columnNameList, String dataTableDisplayName,
            Map<String, CurrencyDTO> currencyDTOs) throws SQLException, IOException {

        // The whole CSV is built before any database work, so an unsupported attribute type fails
        // here without touching the temp or real table.
        StringBuilder csv = getAttributeValuesCSV(orderedAttributes, assets, date, encryption, maxLength, currencyDTOs);
        // CopyManager needs the raw Postgres connection, because bulkInsertToTemporaryTable casts
        // it to BaseConnection.
        Connection connection = getUnderlyingPostgresConnection();

        // Temp table with the structure of the real table, filled by a bulk copy and merged into the real table afterwards.
        String tempTableName = temporaryTableManager.createSimilarTempTable(realTableName, connection);
        // Order matters. primary_symbol must exist before the copy, because the column list ends
        // with it. asset_ids are resolved and the column dropped before the merge. The temp table
        // is dropped only if every earlier step succeeds.
        try (Statement statement = connection.createStatement()) {
            addPrimarySymbolColumnToTable(tempTableName, statement);
            bulkInsertToTemporaryTable(connection, csv.toString(), columnNames, tempTableName);
            prepareTemporaryTable(tempTableName, statement);
            LOG.debug("transaction committed");
            updateAndInsertAttributesFromTemporaryTable(SqlDateUtils.getJavaSqlDate(date), realTableName, tempTableName, columnNameList, connection);
            temporaryTableManager.dropTempTable(tempTableName, connection);
        }
    }

    /**
     * Alter the temporary table to contain a column for later processing. This column will hold each row's primary asset symbol.
     * 
     * @param tempTableName
     * @param statement
     * @throws SQLException
     */
    private void addPrimarySymbolColumnToTable(String tempTableName, Statement statement) throws SQLException {
        String addColumnQuery = "ALTER TABLE %s ADD COLUMN primary_symbol varchar(128);";
        // Now, the primary_symbol column will be present in all imported data.
        String sql = String.format(addColumnQuery, tempTableName);
        statement.execute(sql);
    }

    /**
     * Gets the internal delegate connection. Inner delegate is a delegate of a delegate. Copy Manager does not work with the outer delegate.
     * 
     * @return the innermost delegate connection
     * @throws SQLException 
     */
    private Connection getUnderlyingPostgresConnection() throws SQLException {
        // getInnermostDelegate unwraps every layer of delegation, not just the first one.
        return ((DelegatingConnection) clientProvider.get().getCurrentConnection()).getInnermostDelegate();
    }

    /**
     * Build a CSV string for the attribute save.
     * 
     * @param orderedAttributes
     * @param assets
     * @param date
     * @param encryption
     * @param maxLength
     * @param currencyDTOs
     * @return
     * @throws SQLException
     */
    private StringBuilder getAttributeValuesCSV(List<Attribute<?>> orderedAttributes, Set<Asset> assets, LocalDate date, EncryptionType encryption,
            Map<Attribute<?>, Integer> maxLength, Map<String, CurrencyDTO> currencyDTOs) throws SQLException {
        boolean isEncrypted = encryption != EncryptionType.NONE;
        boolean hidingValueAndMembership = isHidingValueAndMembershipRequired(encryption);

        // Heuristic approach to allocating enough initial size for the CSV data.
        StringBuilder csvDataLineBuffer = new StringBuilder(16 * assets.size() * orderedAttributes.size());

        for (Asset asset : assets) {
            // placeholder asset id, replaced later from the primary symbol
            csvDataLineBuffer.append("-999999999").append(CSV_FILE_DELIMITER).append(date.toString() + CSV_FILE_DELIMITER);

            // Every attribute field already ends with the delimiter, so the symbol follows without
            // one being added.
            for (Attribute<?> attribute : orderedAttributes) {
                csvDataLineBuffer.append(getAttributeCSV(asset, attribute, maxLength, currencyDTOs, isEncrypted, hidingValueAndMembership));
            }

            // The Asset must not be null, so we can assume the csv data has the primary symbol appended
            csvDataLineBuffer.append(asset.getSymbol()).append("\n");
        }
        return csvDataLineBuffer;
    }

    /**
     * Builds the CSV fields of one attribute value for an asset, depending on the attribute's unit type.
     * 
     * @param asset
     * @param attribute
     * @param maxLength
     * @param currencyDTOs
     * @param isEncrypted
     * @param hidingValueAndMembership
     * @return
     * @throws SQLException
     */
    private String getAttributeCSV(Asset asset, Attribute<?> attribute, Map<Attribute<?>, Integer> maxLength, Map<String, CurrencyDTO> currencyDTOs, boolean isEncrypted,
            boolean hidingValueAndMembership) throws SQLException {
        // Currency attributes produce two fields (value and currency id). Double and string
        // attributes produce one.
        if (UnitType.CURRENCY_VALUE_UNITS.contains(attribute.getUnitType())) {
            return handleCurrencyValueAttribute(asset, attribute, isEncrypted, hidingValueAndMembership, currencyDTOs);
        } else if (UnitType.DOUBLE_UNITS.contains(attribute.getUnitType())) {
            return handleDoubleAttribute(asset, attribute, isEncrypted, hidingValueAndMembership);
        } else if (UnitType.STRING_UNITS.contains(attribute.getUnitType())) {
            return handleStringAttribute(asset, attribute, isEncrypted, hidingValueAndMembership, maxLength);
        } else {
            // Any other unit type aborts the whole save.
            throw new IllegalStateException("Cannot save attribute " + attribute.getName() + ". Unsupported value type");
        }
    }

    /**
     * Unencrypted strings are quoted only when they contain a single quote. Encrypted strings are
     * written as bytea hex text.
     */
    private String handleStringAttribute(Asset asset, Attribute<?> attribute, boolean isEncrypted, boolean hidingValueAndMembership, Map<Attribute<?>, Integer> maxLength)
            throws SQLException {
        // When hiding is required, the value is read even for assets that are not members. A null
        // value still becomes NULL.
        if (hidingValueAndMembership || attribute.containsAsset(asset)) {
            String value = (String) attribute.get(asset);
            if (value != null) {
                StringBuilder csvDataLineBuffer = new StringBuilder();
                if (isEncrypted) {
                    // Note: this cannot be null at this point
                    String encryptedHexData = getEncryptedStringValue(value, asset, attribute, maxLength); // Hex format is compatible with Postgres
                    csvDataLineBuffer.append(encryptedHexData).append(CSV_FILE_DELIMITER);
                } else {
                    // Handle Single Quote
                    String attrStringValue = convertStringForPostgresCopy(value);
                    csvDataLineBuffer.append(attrStringValue).append(CSV_FILE_DELIMITER);
                }
                return csvDataLineBuffer.toString();
            }
        }
        return POSTGRES_NULL + CSV_FILE_DELIMITER;
    }

    private String handleDoubleAttribute(Asset asset, Attribute<?> attribute, boolean isEncrypted, boolean hidingValueAndMembership) throws SQLException {
        if (hidingValueAndMembership || attribute.containsAsset(asset)) {
            Double value = (Double) attribute.get(asset);
            if (value != null) {
                StringBuilder csvDataLineBuffer = new StringBuilder();
                if (isEncrypted) {
                    // Encrypted doubles are written as a quoted field, e.g. '12.5', and COPY
                    // strips the quotes.
                    String formatedEncryptedValue = getEncryptedDoubleValue(value, asset, attribute);
                    csvDataLineBuffer.append(formatedEncryptedValue).append(CSV_FILE_DELIMITER);
                } else {
                    // Double.toString may give exponent form such as 1.0E-5, which Postgres
                    // numeric input accepts.
                    csvDataLineBuffer.append(value).append(CSV_FILE_DELIMITER);
                }
                return csvDataLineBuffer.toString();
            }
        }
        return POSTGRES_NULL + CSV_FILE_DELIMITER;
    }

    private String handleCurrencyValueAttribute(Asset asset, Attribute<?> attribute, boolean isEncrypted, boolean hidingValueAndMembership, Map<String, CurrencyDTO> currencyDTOs)
            throws SQLException {
        if (hidingValueAndMembership || attribute.containsAsset(asset)) {
            CurrencyValue cv = (CurrencyValue) attribute.get(asset);
            if (cv != null) {
                StringBuilder csvDataLineBuffer = new StringBuilder();
                Currency currency = cv.getCurrency();
                if (isEncrypted) {
                    String formatedEncryptedValue = getEncryptedCurrencyValue(cv, asset, attribute);
                    csvDataLineBuffer.append(formatedEncryptedValue).append(CSV_FILE_DELIMITER);
                } else {
                    csvDataLineBuffer.append(cv.getValue()).append(CSV_FILE_DELIMITER);
                }
                CurrencyDTO currencyDTO = getCurrencyDTO(currency, currencyDTOs);
                csvDataLineBuffer.append(currencyDTO.getCurrencyId()).append(CSV_FILE_DELIMITER);
                return csvDataLineBuffer.toString();
            }
        }
        // Two NULL fields keep the column count equal to the non-null case.
        return POSTGRES_NULL + CSV_FILE_DELIMITER + POSTGRES_NULL + CSV_FILE_DELIMITER;
    }

    private String getEncryptedStringValue(String value, Asset asset, Attribute<?> attribute, Map<Attribute<?>, Integer> maxLength) throws SQLException {
        // if String value is encrypted, surrounding quotes not required.
        byte[] encryptedValue = DigestUtilHelper.scrambleString(value, maxLength.get(attribute), asset.getSymbol(), attribute.getDate(), attribute.getName());
        // The hex text is unquoted. Backslash is not special here because the CSV escape is '@'.
        return convertToPostgresHexFormat(encryptedValue);

    }

    private String getEncryptedCurrencyValue(CurrencyValue cv, Asset asset, Attribute<?> attribute) throws SQLException {
        // NOTE: for CURRENCY_VALUE_UNITS attributes, only the value is encrypted. The currency part is NOT encrypted.
        String encryptedValue = String.valueOf(DigestUtilHelper.scrambleDouble(cv.getValue(), asset.getSymbol(), attribute.getDate(), attribute.getName()));
        return quoteFormatForPostgresCopy(encryptedValue, BULK_COPY_QUOTE_CHAR, BULK_COPY_ESCAPE_CHAR);
    }

    private String getEncryptedDoubleValue(Double value, Asset asset, Attribute<?> attribute) throws SQLException {
        String encryptedValue = String.valueOf(DigestUtilHelper.scrambleDouble(value, asset.getSymbol(), attribute.getDate(), attribute.getName()));
        return quoteFormatForPostgresCopy(encryptedValue, BULK_COPY_QUOTE_CHAR, BULK_COPY_ESCAPE_CHAR);
    }

    /**
     * Runs update and insert statements against the target table, using a temporary table that contains values from the upload.
     * 
     * @param sqlDate
     * @param tableName
     * @param tempTableName
     * @param columnNames
     * @param connection
     * @throws SQLException
     */
    private void updateAndInsertAttributesFromTemporaryTable(Date sqlDate, String tableName, String tempTableName, List<String> columnNames, Connection connection) throws SQLException {
        // The update runs before the insert, so the insert's NOT EXISTS check skips rows just
        // updated and each row is written once.
        try (Statement statement = connection.createStatement();) {
            updateFromTempTable(sqlDate, tableName, tempTableName, columnNames, connection);
            insertFromTempTable(tableName, tempTableName, statement);

            LOG.debug("Transaction committed");
        } catch (SQLException se) {
            // SQL errors from either step are rethrown through the provider's converter.
            throw clientProvider.get().getSqlExceptionConverter().convert(se);
        }
    }

    /**
     * Adds asset_ids to the temporary table rows, drops the primary symbol column, and adds an index to the temporary table for quicker insertion later on.
     * 
     * NOTE: asset_ids are looked up through the primary symbol.
     * 
     * @param tempTableName
     * @param stmt
     * @throws SQLException
     */
    private void prepareTemporaryTable(String tempTableName, Statement stmt) throws SQLException {
        Stopwatch timer = Stopwatch.createStarted();
        // Only rows whose symbol matches an asset get a real id. The others keep the -999999999
        // placeholder.
        getAssetIdFromEachRowInPrimarySymbolColumn(tempTableName, stmt);
        // The primary symbol is no longer needed once the asset_ids are set.
        dropPrimarySymbolColumn(tempTableName, stmt);
        // Temp table must have an index built on it so that we do our bulk updates/insertions in a reasonable amount of time. This index is built on (dt,asset_id)
        createIndexOnTempTable(tempTableName, stmt);

        LOG.info("Time to prepare temp table: " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");

    }

    /**
     * @param tempTableName
     * @param stmt
     * @throws SQLException
     */
    private void createIndexOnTempTable(String tempTableName, Statement stmt) throws SQLException {
        LOG.info("Adding index on temp table");
        Stopwatch timer = Stopwatch.createStarted();
        // The primary key fails to build if two rows share dt and asset_id. For example, two
        // symbols not found in asset keep the same placeholder id.
        String createIndexOnTempTable = "ALTER TABLE %s ADD CONSTRAINT %s PRIMARY KEY(dt , asset_id )";
        String sql = String.format(createIndexOnTempTable, tempTableName, tempTableName + "_pkey");
        stmt.execute(sql);
        LOG.info("Time to create index: " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");
    }

    /**
     * @param tempTableName
     * @param stmt
     * @throws SQLException
     */
    private void dropPrimarySymbolColumn(String tempTableName, Statement stmt) throws SQLException {
        // This must run before the merge. The insert uses SELECT * and needs the temp columns to
        // line up with the real table.
        String dropPrimarySymbolColumn = "ALTER TABLE %s DROP COLUMN primary_symbol";
        String sql = String.format(dropPrimarySymbolColumn, tempTableName);
        stmt.execute(sql);
    }

    /**
     * Using the primary_symbols in temp table, return the real asset_ids by looking them up in the master asset table
     * 
     * @param tempTableName
     * @param stmt
     * @throws SQLException
     */
    private void getAssetIdFromEachRowInPrimarySymbolColumn(String tempTableName, Statement stmt) throws SQLException {
        // If several asset rows share a primary_symbol, Postgres UPDATE ... FROM picks one of them
        // arbitrarily.
        String getAssetIdFromEachRowInPrimarySymbolColumn = "UPDATE %s SET asset_id=a.asset_id FROM asset a WHERE a.primary_symbol = %s";
        String sql = String.format(getAssetIdFromEachRowInPrimarySymbolColumn, tempTableName, tempTableName + ".primary_symbol");
        stmt.execute(sql);
    }

    /**
     * Bulk copies the CSV data into the temporary table.
     * 
     * @param connection
     * @param quotedValues
     * @param columnNameList
     * @param tempTableName
     * @throws SQLException
     * @throws IOException
     */
    private void bulkInsertToTemporaryTable(Connection connection, String quotedValues, String columnNameList, String tempTableName) throws SQLException, IOException {
        CopyManager copyMgr = new CopyManager((BaseConnection) connection);
        Stopwatch timer = Stopwatch.createStarted();
        LOG.info("Preparing input stream");
        // The CSV is held in memory twice at this point, as the String and as its UTF-8 bytes.
        InputStream in = new ByteArrayInputStream(quotedValues.getBytes(StandardCharsets.UTF_8));
        LOG.info("Bulk copying data");
        String sql = getCopySql(columnNameList, tempTableName);
        long numRows = JDBCHelper.copy(clientProvider.get(), copyMgr, sql, in);
        LOG.info("Time to bulk copy " + numRows + " rows to temp table: " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");
    }

    private String getCopySql(String columnNameList, String tempTableName) {
        // QUOTE '''' is the SQL literal for a single quote. NULL is filled from POSTGRES_NULL.
        String pgCopySql = "COPY %s ( %s ) FROM STDIN with (FORMAT csv, DELIMITER '|', NULL '%s', ESCAPE '@', QUOTE '''')";
        return String.format(pgCopySql, tempTableName, columnNameList, POSTGRES_NULL);
    }

    private void updateFromTempTable(Date date, String tableName, String tempTableName, List<String> columnNames, Connection connection) throws SQLException {
        List<String> columns = Lists.newArrayList(columnNames);
        // The column list carries primary_symbol for the copy, but the temp table no longer has
        // that column when the update runs.
        int indexOfPrimarySymbol = columns.indexOf("primary_symbol");
        if (indexOfPrimarySymbol != -1) {
            columns.remove(indexOfPrimarySymbol);
        }
        StringBuilder updateSql = getUpdateSql(tableName, tempTableName, columns);
        Stopwatch timer = Stopwatch.createStarted();
        try (PreparedStatement stmt = connection.prepareStatement(updateSql.toString())) {
            // Set DT field of the sql update statement
            stmt.setDate(1, date);
            int rowsUpdated = JDBCHelper.executePreparedStatementUpdate(clientProvider.get(), stmt);
            LOG.info("Time to update to " + tableName + " from temp table: " + rowsUpdated + " rows: " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");
        }
    }

    /**
     * Columns [a, b] give "UPDATE t SET a = tt.a ,b = tt.b FROM tmp tt WHERE t.dt=? and t.dt =
     * tt.dt and t.asset_id = tt.asset_id". Columns must be non-empty, otherwise the deleted
     * character is the space after SET.
     */
    private StringBuilder getUpdateSql(String tableName, String tempTableName, List<String> columns) {
        // construct an update statement that sets all given columns from the temp table.
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(tableName).append(" SET ");
        // adding set names...
        for (String column : columns) {
            sql.append(column).append(" = tt.").append(column).append(" ,");
        }
        // remove the comma at the end of the string
        sql.deleteCharAt(sql.length() - 1).append("FROM ").append(tempTableName).append(" tt ").append("WHERE ")
                .append(tableName).append(".dt=?").append(" and ").append(tableName).append(".dt = tt.dt")
                .append(" and ").append(tableName).append(".asset_id = tt.asset_id");
        return sql;
    }

    private void insertFromTempTable(String tableName, String tempTableName, Statement stmt) throws SQLException {
        StringBuilder sqlBuilder = getInsertIntoSql(tableName, tempTableName);
        Stopwatch timer = Stopwatch.createStarted();
        int rowsInserted = JDBCHelper.executeStatementUpdate(clientProvider.get(), stmt, sqlBuilder.toString());
        LOG.info("Time to insert to " + tableName + " from temp table: " + rowsInserted + " rows: " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");

    }

    private StringBuilder getInsertIntoSql(String tableName, String tempTableName) {
        StringBuilder sqlBuilder = new StringBuilder();
        // SELECT * relies on the temp table having the real table's columns in the same order,
        // which holds once primary_symbol is dropped.
        sqlBuilder.append("INSERT INTO ").append(tableName).append(" SELECT * FROM ").append(tempTableName)
                .append(" tt where not exists (select 1 from ").append(tableName).append(" pm")
                .append(" where tt.asset_id=").append("pm.asset_id and tt.dt=pm.dt)");
        return sqlBuilder;
    }

    private String convertStringForPostgresCopy(String value) {
        String attrStringValue = value;
        // Strings without a single quote go in unquoted.
        if (attrStringValue.contains(String.valueOf(BULK_COPY_QUOTE_CHAR))) {
            attrStringValue = quoteFormatForPostgresCopy(attrStringValue, BULK_COPY_QUOTE_CHAR, BULK_COPY_ESCAPE_CHAR);
        }
        return attrStringValue;
    }

    private static String quoteFormatForPostgresCopy(String toBeFormatted, char quoteChar, char escapeChar) {
        // Each quote is preceded by '@', the COPY escape, and then the whole value is wrapped. For
        // example, it's becomes 'it@'s'.
        String formattedString = toBeFormatted.replace(String.valueOf(quoteChar), String.valueOf(escapeChar) + String.valueOf(quoteChar));
        // surround the text with single quotes for compatibility with postgres...
        formattedString = quoteChar + formattedString + quoteChar;
        return formattedString;
    }

    private static String convertToPostgresHexFormat(byte[] byteArray) {
        // Postgres bytea hex input is \x followed by two digits per byte, e.g. bytes 0x0A, 0xFF
        // give \x0aff.
        StringBuilder hexBuilder = new StringBuilder("\\x");
        for (byte dataByte : byteArray) {
            // hex output as string
            StringBuilder hexByte = new StringBuilder(Integer.toHexString(dataByte & 0xFF));
            // the length is guaranteed non-zero
            if (hexByte.length() == 1) {
                // add 0 as a prefix of that string (2-digit representation e.g. 0A)
                hexByte = hexByte.insert(0, "0");
                hexBuilder.append(hexByte);
            } else {
                hexBuilder.append(hexByte);
            }
        }

        return hexBuilder.toString();
    }

    @Override
    protected String getCommaSeparatedListOfColumns(List<Attribute<?>> orderedAttributes, Map<String, DataColumnDirectoryDTO> columns) throws SQLException {
        String columnNames = super.getCommaSeparatedListOfColumns(orderedAttributes, columns);
        // This is appended with no separator, so the inherited list must end with one.
        // primary_symbol comes last to match the end of each CSV row.
        columnNames += "primary_symbol";
        return columnNames;
    }

}
