/*
 * Converts an attribute time series between its model object and one DTO row per date, using
 * DataColumnDirectoryDAO to translate between attribute names and data column ids. convertToDTOs
 * looks up the column id by the model's attribute name, then emits one DTO per date carrying that
 * id, the value and the series name. convertToModelObject requires all DTOs to share one column id
 * and one series name. It then resolves the attribute name from the column found by id, and the
 * name and description from the column found by series name. Finally it derives the unit type and
 * fills the series date by date. Lookup misses and mismatches are logged and thrown as
 * DataException.
 */
package com.teltavo.datacontroller.internal.dto.factory;

import com.teltavo.dataaccess.dao.DataColumnDirectoryDAO;
import com.teltavo.dataaccess.dto.AttributeTimeSeriesMetadataDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.UnitType;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class AttributeTimeSeriesMetadataDTOConverter {
  private static final Logger LOG = Logger.getLogger(AttributeTimeSeriesMetadataDTOConverter.class);

  @Inject
  private DataColumnDirectoryDAO dataColumnDirectoryDAO;

  /**
   * Throws DataException when no column matches the attribute name; an empty set of dates yields
   * an empty list.
   */
  public <T> Collection<AttributeTimeSeriesMetadataDTO<T>> convertToDTOs(AttributeTimeSeriesMetadata<T> att) throws SQLException {
    int dataColumnId = obtainColumnIdFromModelObject(att);
    Set<LocalDate> dates = att.getDates();

    Collection<AttributeTimeSeriesMetadataDTO<T>> retval = Lists.newArrayListWithCapacity(dates.size());

    for (LocalDate date : dates) {
      AttributeTimeSeriesMetadataDTO<T> dto = new AttributeTimeSeriesMetadataDTO<T>();
      dto.setDataColumnId(dataColumnId);
      dto.setDate(date);
      dto.setValue(att.getValue(date));
      dto.setTimeseriesDataName(att.getName());
      retval.add(dto);
    }

    return retval;
  }

  /**
   * Returns null for null or empty input; the two column lookups run before the unit-type check,
   * so a missing column is reported ahead of a non-numeric value.
   */
  public <T> AttributeTimeSeriesMetadata<T> convertToModelObject(Collection<AttributeTimeSeriesMetadataDTO<T>> dtos) throws SQLException {
    if (dtos != null && !dtos.isEmpty()) {
      String attributeName = validateColumnIdsUnique(dtos);
      String columnName = validateTimeSeriesDataNameIsUnique(dtos);
      DataColumnDirectoryDTO column = dataColumnDirectoryDAO.findByColumnName(columnName.toLowerCase());
      if (column == null) {
        String errorMsg = "Error retrieving AttributeTimeSeriesMetadata: Column " + columnName + " doesn't exist.";
        LOG.error(errorMsg);
        throw new DataException(errorMsg);
      }
      String name = column.getColumnDisplayName();
      String description = column.getColumnDescription();
      UnitType unitType = validateUnitTypeIsUnique(dtos);
      AttributeTimeSeriesMetadata<T> retVal = new AttributeTimeSeriesMetadata<T>(name, description, attributeName, unitType);

      // fill the series
      for (AttributeTimeSeriesMetadataDTO<T> dto : dtos) {
        retVal.put(dto.getDate(), dto.getValue());
      }
      return retVal;
    }
    return null;
  }

  /**
   * Only the first DTO's value is inspected: a Double maps to NUMBER, and any other type, or null,
   * throws DataException.
   */
  private <T> UnitType validateUnitTypeIsUnique(Collection<AttributeTimeSeriesMetadataDTO<T>> dtos) {
    AttributeTimeSeriesMetadataDTO<T> anyDTO = dtos.iterator().next();
    if (anyDTO.getValue() instanceof Double) {
      return UnitType.NUMBER;
    } else {
      // only numeric values are mapped to a UnitType
      String errorMsg =
          "Error retrieving AttributeTimeSeriesMetadata: Value " + anyDTO.getValue() + " of class "
              + (anyDTO.getValue() == null ? null : anyDTO.getValue().getClass().getName())
              + " has no UnitType.";
      LOG.error(errorMsg);
      throw new DataException(errorMsg);
    }
  }

  /**
   * Keeps the first non-null series name and throws at the first DTO whose name differs; for
   * example, names A, A, B fail at the third DTO.
   */
  private <T> String validateTimeSeriesDataNameIsUnique(Collection<AttributeTimeSeriesMetadataDTO<T>> dtos) throws SQLException {
    String name = null;
    for (AttributeTimeSeriesMetadataDTO<T> dto : dtos) {
      if (name == null) {
        name = dto.getTimeSeriesDataName();
      } else if (!name.equals(dto.getTimeSeriesDataName())) {
        // not all dtos are equal, we cannot create the TimeSeriesAttribute
        String errorMsg = "Not all DTOs contain the same name for the series!: " + name + " and " + dto.getTimeSeriesDataName();
        LOG.error(errorMsg);
        throw new DataException(errorMsg);
      }
    }
    return name;
  }

  /**
   * Besides requiring every DTO to carry the same column id, resolves that id to the column's
   * display name and throws if the id has no column.
   */
  private <T> String validateColumnIdsUnique(Collection<AttributeTimeSeriesMetadataDTO<T>> dtos) throws SQLException {
    Integer dataColumnId = null;
    for (AttributeTimeSeriesMetadataDTO<T> dto : dtos) {
      if (dataColumnId == null) {
        dataColumnId = dto.getDataColumnId();
      } else if (!dataColumnId.equals(dto.getDataColumnId())) {
        // not all dtos are equal, we cannot create the TimeSeriesAttribute
        String errorMsg = "Not all DTOs contain the same column id!: " + dataColumnId + " and " + dto.getDataColumnId();
        LOG.error(errorMsg);
        throw new DataException(errorMsg);
      }
    }

    // Now we can obtain the name
    DataColumnDirectoryDTO column = dataColumnDirectoryDAO.findById(dataColumnId);
    if (column == null) {
      String errorMsg = "Error retrieving AttributeTimeSeriesMetadata: Attribute with id " + dataColumnId + " doesn't exist.";
      LOG.error(errorMsg);
      throw new DataException(errorMsg);
    }
    return column.getColumnDisplayName();
  }

  /**
   * Matches on the column display name, the same field that convertToModelObject reads back as the
   * attribute name.
   */
  private <T> int obtainColumnIdFromModelObject(AttributeTimeSeriesMetadata<T> att) throws SQLException {
    DataColumnDirectoryDTO column = dataColumnDirectoryDAO.findByColumnDisplayName(att.getAttributeName());
    if (column == null) {
      String errorMsg = "Error saving AttributeTimeSeriesMetadata: Attribute " + att.getAttributeName() + " doesn't exist.";
      LOG.error(errorMsg);
      throw new DataException(errorMsg);
    }
    return column.getDataColumnId();
  }
}
