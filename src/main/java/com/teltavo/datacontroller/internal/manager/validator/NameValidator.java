/*
 * Accepts a column directory entry when its table type name matches, ignoring case, the name of
 * any of the configured DataTableType constants.
 */
package com.teltavo.datacontroller.internal.manager.validator;

import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.db.commons.type.DataTableType;
import com.google.common.collect.Lists;

import java.util.List;

public class NameValidator {

    private final List<DataTableType> types;

    public NameValidator(List<DataTableType> types) {
        this.types = types;
    }

    public NameValidator(DataTableType type) {
        this(Lists.newArrayList(type));
    }

    public boolean isValidName(final DataColumnDirectoryDTO dto) {
        boolean result = false;
        for (DataTableType dataTableType : types) {
            // The || short-circuits, so matching stops at the first hit; an empty type list or a
            // null dto gives false.
            result = result || validateAttributeNameInternal(dataTableType, dto);
        }
        return result;
    }

    private boolean validateAttributeNameInternal(final DataTableType type, final DataColumnDirectoryDTO dto) {
        return (dto != null && dto.getDataTableTypeName().equalsIgnoreCase(type.name()));
    }
}
