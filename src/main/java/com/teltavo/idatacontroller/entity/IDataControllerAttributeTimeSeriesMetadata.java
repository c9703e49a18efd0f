/*
 * Declares get, save and delete for AttributeTimeSeriesMetadata; the getter needs both a name and
 * an attribute name, while delete takes the name alone.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;

public interface IDataControllerAttributeTimeSeriesMetadata extends IDataControllerContextAware {

    AttributeTimeSeriesMetadata<?> getAttributeTimeSeriesMetadata(String name, String attributeName);

    void saveAttributeTimeSeriesMetadata(AttributeTimeSeriesMetadata<?> entity);

    void deleteAttributeTimeSeriesMetadata(String name);
}
