/*
 * Collects the primary symbols of a list of data-asset DTOs into a set, so repeated symbols appear
 * once.
 */
package com.teltavo.datacontroller.internal.util;

import com.teltavo.dataaccess.dto.DataAssetDTO;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DataAssetUtil {
    private DataAssetUtil() {
    }

    public static Set<String> getSymbolsFromDataAssetDTOs(List<DataAssetDTO> dataAssetDtos) {
        Set<String> symbols;
        // A null list yields the immutable empty set, so adding to the result throws
        // UnsupportedOperationException.
        if (dataAssetDtos == null) {
            symbols = Collections.emptySet();
        } else {
            symbols = new HashSet<>(dataAssetDtos.size());
            for (DataAssetDTO dto : dataAssetDtos) {
                symbols.add(dto.getPrimarySymbol());
            }
        }

        return symbols;
    }
}
