/*
 * Reads, saves and deletes attribute time-series metadata by checking arguments and forwarding
 * each call to one injected manager. Saves and deletes pass the current user's credentials from
 * getContext(), while the lookup by name and attribute name passes none.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.AttributeTimeSeriesMetadataManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerAttributeTimeSeriesMetadata;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

@Transactional
public class DataControllerAttributeTimeSeriesMetadata extends AbstractDataController implements IDataControllerAttributeTimeSeriesMetadata {

    @Inject
    private AttributeTimeSeriesMetadataManager manager;

    @Override
    public AttributeTimeSeriesMetadata<?> getAttributeTimeSeriesMetadata(String name, String attributeName) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(attributeName, "attributeName");
        // Both keys are required; a null fails with a NullPointerException naming the missing
        // argument.
        return manager.getAttributeTimeSeriesMetadata(name, attributeName);
    }

    @Override
    public void saveAttributeTimeSeriesMetadata(AttributeTimeSeriesMetadata<?> entity) {
        Preconditions.checkNotNull(entity, "entity");
        // Saving passes the caller's credentials, unlike the lookup above.
        manager.save(entity, getContext().getUserCredentials());
    }

    @Override
    public void deleteAttributeTimeSeriesMetadata(String name) {
        Preconditions.checkNotNull(name, "name");
        manager.delete(name, getContext().getUserCredentials());
    }
}
