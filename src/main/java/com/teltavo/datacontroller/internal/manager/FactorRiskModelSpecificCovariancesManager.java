/*
 * Sets the contract for saving a set of specific covariances under one effective date into the
 * table named by a directory entry. Implementations write through batched ANSI inserts or through
 * PostgreSQL COPY.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.model.riskmodel.SpecificCovariance;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Set;

import org.joda.time.LocalDate;

public interface FactorRiskModelSpecificCovariancesManager {

    /**
     * Save specific Covariances to persistence.
     */
    public void saveSpecificCovariances(Set<SpecificCovariance> covariances, LocalDate effDate, DataTableDirectoryDTO table)
	    throws SQLException, IOException;
}
