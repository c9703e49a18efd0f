/*
 * Stores corporate actions per asset, date and sequence number. Callers identify assets by primary
 * symbol, and every statement translates the symbol through the asset table. saveBatch upserts by
 * that triple. delete treats each null key part as a wildcard. The range read can keep only the
 * rows whose encrypted flag is false.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.CorporateActionDTO;
import com.teltavo.dataaccess.key.CorporateActionKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Corporate actions by asset, date and sequence number. Custom corporate actions are the ones
 * saved unencrypted; vendor data is stored scrambled.
 */
public class CorporateActionDAO extends AbstractJdbcDAO {

    public void saveBatch(List<CorporateActionDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (CorporateActionDTO dto : dtos) {
            // The symbol comes last because it binds in the WHERE of the INSERT ... SELECT, after
            // the six value placeholders.
            rows.add(new Object[] { dto.getDate(), dto.getSequenceNumber(), dto.getCorporateActionType(), dto.getCorporateActionSubtype(),
                    dto.getCorporateActionData(), dto.isEncrypted(), dto.getPrimarySymbol() });
        }
        // An unknown symbol selects no asset, so that row inserts nothing. Conflicts on (asset id,
        // date, sequence number), which overwrites type, subtype, data and the encrypted flag.
        batchUpdate("INSERT INTO corporate_action (asset_id, dt, sequence_number, corporate_action_type, corporate_action_subtype, "
                + "corporate_action_data, encrypted) SELECT asset_id, ?, ?, ?, ?, ?, ? FROM asset WHERE primary_symbol = ? "
                + "ON CONFLICT (asset_id, dt, sequence_number) DO UPDATE SET corporate_action_type = EXCLUDED.corporate_action_type, "
                + "corporate_action_subtype = EXCLUDED.corporate_action_subtype, corporate_action_data = EXCLUDED.corporate_action_data, "
                + "encrypted = EXCLUDED.encrypted", rows);
    }

    /**
     * Deletes the actions matching the key, where a null part matches anything.
     */
    public int delete(CorporateActionKey key) throws SQLException {
        // Each key part is bound twice: once for the null test, once for the match. A key with
        // only a symbol removes all of that asset's actions. A key with every part null removes
        // every action that joins to an asset.
        return update("DELETE FROM corporate_action c USING asset a WHERE a.asset_id = c.asset_id "
                + "AND (CAST(? AS varchar) IS NULL OR a.primary_symbol = ?) AND (CAST(? AS date) IS NULL OR c.dt = ?) "
                + "AND (CAST(? AS integer) IS NULL OR c.sequence_number = ?)", key.getPrimarySymbol(), key.getPrimarySymbol(), key.getDate(),
                key.getDate(), key.getSequenceNumber(), key.getSequenceNumber());
    }

    /**
     * The actions of the assets between the dates (open on a null side), only the custom ones when
     * customOnly is set.
     */
    public List<CorporateActionDTO> findAllByAssetsAndDateRange(Set<String> primarySymbols, LocalDate startDate, LocalDate endDate,
            boolean customOnly) throws SQLException {
        // The bounds bind as start, start, end, end, and a null bound drops that side. customOnly
        // false makes NOT ? true, so every row passes. True keeps only rows with encrypted false.
        // An empty symbol set returns nothing. dt is aliased to date for the bean property.
        return queryForBeans("SELECT a.primary_symbol, c.dt AS date, c.sequence_number, c.corporate_action_type, c.corporate_action_subtype, "
                + "c.corporate_action_data, c.encrypted FROM corporate_action c JOIN asset a ON a.asset_id = c.asset_id "
                + "WHERE a.primary_symbol = ANY(?) AND (CAST(? AS date) IS NULL OR c.dt >= ?) AND (CAST(? AS date) IS NULL OR c.dt <= ?) "
                + "AND (NOT ? OR NOT c.encrypted) ORDER BY a.primary_symbol, c.dt, c.sequence_number", CorporateActionDTO.class,
                array("varchar", primarySymbols), startDate, startDate, endDate, endDate, customOnly);
    }
}
