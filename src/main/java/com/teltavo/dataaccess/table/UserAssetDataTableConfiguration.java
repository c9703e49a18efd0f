package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The asset tables of one user's own attributes.
 */
public class UserAssetDataTableConfiguration extends DataTableConfiguration {

    public UserAssetDataTableConfiguration(String username) {
        super(DataTableType.USER_ASSET, username);
    }
}
