/*
 * Returns the API schema version object obtained from ApiSchemaVersionLoader.getInstance(),
 * without consulting any manager or the caller's context.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerVersion;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.idatacontroller.model.ApiSchemaVersionLoader;
import com.teltavo.model.ApiSchemaVersion;

@Transactional
public class DataControllerVersion extends AbstractDataController implements IDataControllerVersion {
    @Override
    public ApiSchemaVersion getSchemaVersion() {
        return ApiSchemaVersionLoader.getInstance();
    }
}
