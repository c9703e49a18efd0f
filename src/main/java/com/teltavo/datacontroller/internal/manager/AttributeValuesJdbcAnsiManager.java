/*
 * Writes one date's attribute values for a set of assets into a target table through plain JDBC
 * batches. For each asset it issues an UPDATE when the asset's symbol already has a row for that
 * table and date. Otherwise it issues an INSERT that resolves the asset id from the asset table by
 * primary symbol. Each attribute is bound by unit type: currency values take two parameters
 * (amount and currency id), double and string values one each, and encrypted tables receive
 * scrambled bytes or longs instead of plain values. Batch size, the hiding rule and the currency
 * lookup are inherited from AbstractAttributeValuesJdbcManager.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dto.CurrencyDTO;
import com.teltavo.dataaccess.dto.DataAssetDTO;
import com.teltavo.datacontroller.internal.util.DataAssetUtil;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;
import com.teltavo.datacontroller.internal.util.SqlDateUtils;
import com.teltavo.db.commons.mybatis.provider.SqlMapClientProvider;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class AttributeValuesJdbcAnsiManager extends AbstractAttributeValuesJdbcManager {

    private static final Logger LOG = Logger.getLogger(AttributeValuesJdbcAnsiManager.class);
    
    @Inject private DataAssetManager dataAssetManager;
    @Inject private SqlMapClientProvider clientProvider;

    /**
     * Existing rows are fetched once per call by table display name and date and reduced to their
     * asset symbols, which then decide insert versus update for each asset.
     */
    private Set<String> getAssetsThatAlreadyExistInTable(LocalDate date, String dataTableDisplayName) throws SQLException {
        List<DataAssetDTO> existingAssets = dataAssetManager.getExistingDataAssetsForTableAndDate(dataTableDisplayName, date);
        return DataAssetUtil.getSymbolsFromDataAssetDTOs(existingAssets);
    }
    
    @Override
    protected void populateTargetTable(String targetTableName, 
            List<Attribute<?>> orderedAttributes, 
            Set<Asset> assets, 
            LocalDate date, 
            IUserCredentials credentials, 
            EncryptionType encryption, 
            Map<Attribute<?>, Integer> maxLength,
            String columnNames,
            List<String> columnNameList,
            String dataTableDisplayName,
            Map<String, CurrencyDTO> currencyDTOs) throws SQLException {
        // The symbol set is read before any statement runs, so rows inserted during this call are
        // not counted as existing.
        Set<String> existingPrimarySymbolsForTableAndDate = getAssetsThatAlreadyExistInTable(date, dataTableDisplayName);
        // get a connection
        LOG.debug("Populating target table " + targetTableName);
        // The connection is the client provider's current one and is not closed here; only the two
        // prepared statements are closed by the try-with-resources block.
        Connection conn = clientProvider.get().getCurrentConnection();
        Date sqlDate = SqlDateUtils.getJavaSqlDate(date);
        // Both SQL strings are built once from the same column list and reused for every asset
        // with fresh parameters.
        String insertSQL = buildInsertSQLForAllColumns(columnNameList, targetTableName);
        String updateSQL = buildUpdateSQLForAllColumns(columnNameList, targetTableName);
        try (PreparedStatement insertNew = conn.prepareStatement(insertSQL);
             PreparedStatement updateExistent = conn.prepareStatement(updateSQL)) {
            // Separate counters track how many rows sit in each pending batch; each asset adds to
            // exactly one of them.
            int insBatchCount = 0;
            int updBatchCount = 0;
            for (Asset asset : assets) {
                if (existingPrimarySymbolsForTableAndDate.contains(asset.getSymbol())) { //update!
                    updateExistentAsset(orderedAttributes, updateExistent, asset, sqlDate, encryption, maxLength, currencyDTOs);
                    updBatchCount++;
                } else {
                    insertNewAsset(orderedAttributes, insertNew, asset, sqlDate, encryption, maxLength, currencyDTOs);
                    insBatchCount++;
                }
                // execute the batch
                if (insBatchCount >= maxNumberSQLStatementsPerBatch) {
                    // Only one counter grows per asset and each resets when flushed, so at most
                    // one can reach the limit in a pass; e.g. with a limit of 500 the 500th insert
                    // flushes the insert batch while pending updates keep accumulating.
                    executeBatch(insertNew);
                    insBatchCount = 0;
                } else if (updBatchCount >= maxNumberSQLStatementsPerBatch) {
                    executeBatch(updateExistent);
                    updBatchCount = 0;
                }
            }
            // execute any final statement
            if (insBatchCount > 0) {
                // Leftover rows below a full batch are flushed here, inserts before updates.
                executeBatch(insertNew);
            }
            if (updBatchCount > 0) {
                executeBatch(updateExistent);
            }
        }
    }

    /**
     * Parameter order follows the INSERT: 1 is dt, attribute values start at 2, and the index
     * returned after the attributes takes the primary symbol for the WHERE clause; e.g. two
     * single-parameter attributes fill 2 and 3 and the symbol goes to 4.
     */
    private void insertNewAsset(List<Attribute<?>> orderedAttributes, PreparedStatement insertNew, Asset asset,
            Date date, EncryptionType encryption, Map<Attribute<?>, Integer> maxLength,
            Map<String, CurrencyDTO> currencyDTOs) throws SQLException {
        //fill in date
        insertNew.setDate(1, date);
        //handle column params
        int paramIndex = handleAttributes(orderedAttributes, insertNew, 2, asset, encryption, maxLength, currencyDTOs);
        //symbol comes last
        insertNew.setString(paramIndex, asset.getSymbol());
        //batch
        insertNew.addBatch();
    }
    
    /**
     * Parameter order follows the UPDATE: attribute values from 1 fill the SET list, then the
     * primary symbol feeds the asset_id subquery, then the date matches dt; e.g. two
     * single-parameter attributes fill 1 and 2, symbol 3, date 4.
     */
    private void updateExistentAsset(List<Attribute<?>> orderedAttributes, PreparedStatement updateExistent, Asset asset,
            Date date, EncryptionType encryption, Map<Attribute<?>, Integer> maxLength,
            Map<String, CurrencyDTO> currencyDTOs) throws SQLException {
        //handle column params
        int paramIndex = handleAttributes(orderedAttributes, updateExistent, 1, asset, encryption, maxLength, currencyDTOs);
        //symbol + date are at the end
        updateExistent.setString(paramIndex++, asset.getSymbol());
        // paramIndex was already moved past the symbol by the post-increment above.
        updateExistent.setDate(paramIndex, date);
        //batch
        updateExistent.addBatch();
    }    
    
    /**
     * Handles attributes at a specific asset. 
     */
    private int handleAttributes(List<Attribute<?>> orderedAttributes, PreparedStatement ps, int paramIndex, Asset asset, 
            EncryptionType encryption, 
            Map<Attribute<?>, Integer> maxLength,
            Map<String, CurrencyDTO> currencyDTOs) throws SQLException {
        // Threads the next free parameter index through the attributes in list order, which must
        // match the column order used to build the SQL; the returned index is the first one not
        // yet bound.
        int currentIndex = paramIndex;
        // Any encryption type other than NONE switches every attribute to scrambled storage; both
        // flags are computed once for the whole asset.
        final boolean isEncrypted = encryption != EncryptionType.NONE;        
        final boolean hidingValueAndMembershipRequired = isHidingValueAndMembershipRequired(encryption);
        for (Attribute<?> attribute : orderedAttributes) {
            currentIndex = handleAttribute(ps, currentIndex, asset, attribute, isEncrypted, 
                                           hidingValueAndMembershipRequired, maxLength, currencyDTOs);
        }
        return currentIndex;
    }

    private int handleAttribute(PreparedStatement ps, int paramIndex, Asset asset, Attribute<?> attribute, boolean isEncrypted, 
            boolean hidingValueAndMembershipRequired, Map<Attribute<?>, Integer> maxLength, Map<String, CurrencyDTO> currencyDTOs) throws SQLException {
        int currentIndex = paramIndex;
        // Unit type sets are checked in order currency, double, string, and the first match
        // decides the binding; currency advances the index by two, the others by one.
        if (UnitType.CURRENCY_VALUE_UNITS.contains(attribute.getUnitType())) {
            currentIndex = handleCurrencyValue(ps, currentIndex, asset, attribute, isEncrypted, 
                                               hidingValueAndMembershipRequired, currencyDTOs);
        } else if (UnitType.DOUBLE_UNITS.contains(attribute.getUnitType())) {
            currentIndex = handleDoubleValue(ps, currentIndex, asset, attribute, isEncrypted, hidingValueAndMembershipRequired);
        } else if (UnitType.STRING_UNITS.contains(attribute.getUnitType())) {
            currentIndex = handleStringValue(ps, currentIndex, asset, attribute, isEncrypted, hidingValueAndMembershipRequired,
                                             maxLength);
        } else { // should never happen
            // An unsupported unit throws before anything is bound for the attribute, aborting the
            // whole populate call.
            throw new IllegalStateException("Cannot save attribute " + attribute.getName() + ". Unsupported value type");
        }
        return currentIndex;
    }

    private int handleStringValue(PreparedStatement ps, int paramIndex, Asset asset, Attribute<?> attribute,
            boolean isEncrypted, boolean hidingValueAndMembership, Map<Attribute<?>, Integer> maxLength) throws SQLException {
        int currentIndex = paramIndex;
        // When hiding is required the attribute is read for every asset, member or not; otherwise
        // non-members get null. The cast requires string units to hold String values, or a
        // ClassCastException follows.
        String value = (hidingValueAndMembership || attribute.containsAsset(asset)) ? (String) attribute.get(asset) : null;
        if (value != null) {
            if (isEncrypted) {
                //create hashed/salted value
                byte[] byteArray = DigestUtilHelper.scrambleString(value, maxLength.get(attribute), 
                        asset.getSymbol(), attribute.getDate(), attribute.getName());
                // Scrambling uses the attribute's maximum length plus symbol, attribute date and
                // name, and the result is bound as bytes.
                ps.setBytes(currentIndex++, byteArray);
            } else {
                ps.setObject(currentIndex++, value);
            }
        } else { //value is null
            if (isEncrypted) {
                // Null types mirror the non-null path: BINARY for encrypted columns, NVARCHAR for
                // plain ones.
                ps.setNull(currentIndex++, Types.BINARY);
            } else {
                ps.setNull(currentIndex++, Types.NVARCHAR);
            }
        }
        return currentIndex;
    }

    private int handleDoubleValue(PreparedStatement ps, int paramIndex, Asset asset,
            Attribute<?> attribute, boolean isEncrypted, boolean hidingValueAndMembership) throws SQLException {
        int currentIndex = paramIndex;
        // Same selection rule as for strings; double units must hold Double values.
        Double value = (hidingValueAndMembership || attribute.containsAsset(asset)) ? (Double) attribute.get(asset) : null;
        if (value != null) {
            if (isEncrypted) { //create hashed/salted value
                // Encrypted doubles are stored as the long from scrambleDouble, salted with
                // symbol, attribute date and name.
                Long colData = DigestUtilHelper.scrambleDouble(value, asset.getSymbol(), attribute.getDate(), attribute.getName());
                ps.setLong(currentIndex++, colData);
            } else {
                ps.setObject(currentIndex++, value);
            }
        } else { //value is null
            if (isEncrypted) {
                // BIGINT matches the scrambled long, DOUBLE the plain value.
                ps.setNull(currentIndex++, Types.BIGINT);
            } else {
                ps.setNull(currentIndex++, Types.DOUBLE);
            }            
        }
        return currentIndex;
    }

    private int handleCurrencyValue(PreparedStatement ps, int paramIndex, Asset asset,
            Attribute<?> attribute, boolean isEncrypted, boolean hidingValueAndMembership, Map<String, CurrencyDTO> currencyDTOs) throws SQLException {
        int currentIndex = paramIndex;
        // Same membership rule; a present value fills two parameters, amount then currency id.
        CurrencyValue value = (hidingValueAndMembership || attribute.containsAsset(asset)) ? (CurrencyValue) attribute.get(asset) : null;
        if (value != null) {
            Currency currency = value.getCurrency();
            //get currency DTO out of cache
            CurrencyDTO currDto = getCurrencyDTO(currency, currencyDTOs);
            if (isEncrypted) { //create hashed/salted value
                Long colData = DigestUtilHelper.scrambleDouble(value.getValue(), asset.getSymbol(), attribute.getDate(), attribute.getName());
                ps.setLong(currentIndex++, colData);                
            } else {
                ps.setDouble(currentIndex++, value.getValue());
            }           
            ps.setInt(currentIndex++, currDto.getCurrencyId());
        } else { //value is null
            // A missing value still consumes both slots, FLOAT and INTEGER, whether or not the
            // table is encrypted, keeping later indexes aligned.
            ps.setNull(currentIndex++, Types.FLOAT);
            ps.setNull(currentIndex++, Types.INTEGER);
        }
        return currentIndex;
    }    
    
    private String buildInsertSQLForAllColumns(List<String> columnNameList, String targetTableName) throws SQLException {
        // For columns asset_id, dt, price, name and table t this yields INSERT INTO t (asset_id,
        // dt, price, name) SELECT a.asset_id, ?, ?, ? FROM asset a WHERE a.primary_symbol = ?; the
        // id comes from the SELECT, so a symbol with no asset row inserts nothing.
        String insertIntoQuery = "INSERT INTO %s (%s) SELECT a.asset_id, %s FROM asset a WHERE a.primary_symbol = %s;";
        //build the INSERT SQL first
        String sql = String.format(insertIntoQuery, targetTableName,
                                   buildFullInsertColumnList(columnNameList, 0),
                                   buildSSParameterizedInsertValueList(columnNameList, 2), "?");
        LOG.debug("Insert SQL: " + wordWrap(sql, 140));
        return sql;
    }

    private String buildUpdateSQLForAllColumns(List<String> columnNameList, String targetTableName) throws SQLException {
        // The same example gives UPDATE t SET t.price=?, t.name=? where asset_id=(SELECT asset_id
        // FROM asset WHERE primary_symbol=?) and dt=?; so symbol and date are always the last two
        // parameters.
        String update = "UPDATE %s SET %s where asset_id=(SELECT asset_id FROM asset WHERE primary_symbol=?) and dt=?;";
        //build the UPDATE SQL
        String sql = String.format(update, targetTableName,
                                   buildParameterizedUpdateSql(columnNameList, targetTableName));
        LOG.debug("Update SQL: " + wordWrap(sql, 140));
        return sql;
    }

    /**
     * Needs at least three columns: with two or fewer nothing is appended, lastIndexOf returns -1
     * and the delete throws StringIndexOutOfBoundsException.
     */
    private String buildParameterizedUpdateSql(List<String> columnNames, String targetTableName) {
        // Capacity is only an estimate of about 36 characters per column; the builder grows if
        // needed.
        StringBuilder builder = new StringBuilder((int) (columnNames.size() * (20 + 10) * 1.2));
        int initialColumnsSkipped = 0; // id & dt
        for (String column : columnNames) {
            // The first two list entries are taken as the id and date columns and skipped, since
            // they identify the row rather than being set.
            if (initialColumnsSkipped++ < 2) {
                continue;
            }
            builder.append(targetTableName + '.' + column + "=?, "); //parameterized
        }
        //delete last occurrence of delimiter and return the String representation
        //of the StringBuilder object
        builder.delete(builder.lastIndexOf(", "), builder.length());
        return builder.toString();
    }

    /**
     * With skip 0, as the insert uses it, every column including id and dt is listed; an empty
     * list leaves no delimiter to trim and the delete throws.
     */
    private String buildFullInsertColumnList(List<String> columnNames, int skip) {
        StringBuilder builder = new StringBuilder(columnNames.size() * (20 + 5));
        int count = 0;
        for (String column : columnNames) {
            if (count++ < skip) {
                continue;
            }
            builder.append(column + ", ");
        }
        //delete last occurrence of delimiter and return the String representation
        //of the StringBuilder object
        builder.delete(builder.lastIndexOf(", "), builder.length());
        return builder.toString();
    }

    /**
     * Produces one placeholder for dt plus one per column after skip; four columns with skip 2
     * give "?, ?, ?", which together with a.asset_id lines up with the four listed columns. It is
     * never empty, so the trailing delete always finds a delimiter.
     */
    private String buildSSParameterizedInsertValueList(List<String> columnNames, int skip) {
        StringBuilder builder = new StringBuilder(columnNames.size() * (20 + 10));
        builder.append("?, "); // for dt
        int num = columnNames.size() - skip;
        for (int i = 0; i < num; i++) {
            builder.append("?, "); //parameterized
        }
        //delete last occurrence of delimiter and return the String representation
        //of the StringBuilder object
        builder.delete(builder.lastIndexOf(", "), builder.length());
        return builder.toString();
    }

    private void executeBatch(final Statement ps) throws SQLException {
        int[] numUpdates;
        int failCount = 0;
        try {
            // The logged batch size is the configured limit, not the number of rows actually
            // queued.
            LOG.debug("running query: " + ps + " (batch size = " + maxNumberSQLStatementsPerBatch + ')');
            numUpdates = ps.executeBatch();
        } catch (SQLException ex) {
            LOG.error("Error occurred while executing batch update.");
            // Drivers may chain further detail through getNextException; it is logged as the cause
            // before the original exception is rethrown.
            SQLException nextEx = ex.getNextException();
            LOG.error(ex.getMessage(), nextEx);
            throw ex;
        }
        // A batch that ran can still report EXECUTE_FAILED per statement; each is logged by
        // position, and any failure becomes one DataException after all are checked.
        for (int i = 0; i < numUpdates.length; i++) {
            int stmtNum = numUpdates[i];
            if (stmtNum == Statement.EXECUTE_FAILED) {
                failCount++;
                LOG.error("EXECUTE_FAILED for statement #" + i);
            }
        }
        if (failCount > 0) {
            throw new DataException("Error in batch update");
        }
    }

    private static String wordWrap(String text, int maxLineLength) {
        // Breaks text into lines of about maxLineLength using the platform line separator; it only
        // shapes the logged SQL.
        String newline = System.getProperty("line.separator");
        String copy = new String(text.substring(0));
        // Remove initial white space...
        while (copy.length() > 0 && (copy.charAt(0) == '\t' || copy.charAt(0) == ' ')) {
            copy = copy.substring(1);
        }
        // If text is shorter than the max line length, quit
        if (copy.length() < maxLineLength) {
            return text;
        }
        // If there is a newline before the max line length, trim the copy text to
        // the first new line and call the function again
        if (copy.substring(0, maxLineLength).contains(newline)) {
            return
                copy.substring(0, copy.indexOf(newline)).trim() + newline +
                    wordWrap(copy.substring(copy.indexOf('\n') + 1), maxLineLength);
        }
        // Find the last occurrence of white space and wrap the text in that location.
        int spaceIndex = Math.max(Math.max(copy.lastIndexOf(' ', maxLineLength), copy.lastIndexOf('\t', maxLineLength)), copy.lastIndexOf('-', maxLineLength));
        if (spaceIndex == -1) {
            // With no break character the text is cut hard at exactly maxLineLength characters.
            spaceIndex = maxLineLength;
        }
        return copy.substring(0, spaceIndex).trim() + newline +
                wordWrap(copy.substring(spaceIndex), maxLineLength);
    }
}
