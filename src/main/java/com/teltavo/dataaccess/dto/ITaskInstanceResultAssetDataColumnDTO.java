package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * A value of one result column for one asset on one date.
 */
public interface ITaskInstanceResultAssetDataColumnDTO<T> {

    LocalDate getDate();

    String getPrimarySymbol();

    T getValue();
}
