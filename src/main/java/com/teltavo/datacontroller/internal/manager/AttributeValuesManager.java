/*
 * Declares how attribute values for a set of assets on one date are written into data table
 * columns, and how they are read back as lists of asset and value pairs keyed by column name.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.guicy.upsert.Save;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.encryption.EncryptionType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

public interface AttributeValuesManager {
    
    /**
     * Writes the values of all the given attributes for the assets on the date into the matching
     * columns, with the given encryption; the annotation asks for a retry when a unique-key
     * exception occurs.
     */
    @Save(onUniqueException = Save.Action.RETRY)
    void insertAttributeValuesMultipleColumns(Set<? extends Attribute<?>> attributes, Map<String, DataColumnDirectoryDTO> columns, Set<Asset> assets, LocalDate date, IUserCredentials creds, EncryptionType encryption) throws SQLException, IOException;
    
    /**
     * Reads the given columns for the assets on the date, keyed by column name.
     */
    Map<String, List<Pair<Asset, Object>>> getColumnNameToValuesMap(Collection<DataColumnDirectoryDTO> columns, String dataTableName, LocalDate date, Set<Asset> assets) throws SQLException;

    /**
     * Same read, but the caller also passes assets keyed by primary symbol and currencies keyed by
     * integer id.
     */
    Map<String, List<Pair<Asset, Object>>> getColumnNameToValuesMap(Collection<DataColumnDirectoryDTO> columnsInDb, String dataTableDisplayName, LocalDate date, Set<Asset> assets, Map<String, Asset> assetsByPrimarySymbol,
            Map<Integer, Currency> currenciesById) throws SQLException;

}
