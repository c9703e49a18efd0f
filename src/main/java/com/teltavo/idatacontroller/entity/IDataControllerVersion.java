/*
 * Contract for reading the schema version as an ApiSchemaVersion, within the controller's context.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.ApiSchemaVersion;

public interface IDataControllerVersion extends IDataControllerContextAware {

    ApiSchemaVersion getSchemaVersion();
}
