package com.teltavo.model.riskmodel;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * The factor covariance matrix of a risk model with its factor names; row and column i belong to
 * the i-th name. The no-argument form has no factors.
 */
public class FactorCovariances {

    private final List<String> factorNames;
    private final RealMatrix covarianceMatrix;

    public FactorCovariances() {
        this.factorNames = Collections.emptyList();
        this.covarianceMatrix = new Array2DRowRealMatrix();
    }

    /**
     * @param factorNames the factor names in matrix order
     */
    public FactorCovariances(Set<String> factorNames, RealMatrix covarianceMatrix) {
        Preconditions.checkArgument(covarianceMatrix.getRowDimension() == factorNames.size()
                && covarianceMatrix.getColumnDimension() == factorNames.size(),
                "A covariance matrix for %s factors must be %s x %s", factorNames.size(), factorNames.size(),
                factorNames.size());
        this.factorNames = Collections.unmodifiableList(new ArrayList<>(factorNames));
        this.covarianceMatrix = covarianceMatrix;
    }

    /**
     * Read-only, in matrix order.
     */
    public List<String> getFactorNames() {
        return factorNames;
    }

    public RealMatrix getCovarianceMatrix() {
        return covarianceMatrix;
    }

    /**
     * @throws IllegalArgumentException for an unknown factor name
     */
    public double getCovariance(String factor1, String factor2) {
        return covarianceMatrix.getEntry(indexOf(factor1), indexOf(factor2));
    }

    private int indexOf(String factor) {
        int index = factorNames.indexOf(factor);
        Preconditions.checkArgument(index >= 0, "Unknown factor %s", factor);
        return index;
    }

    @Override
    public String toString() {
        return "FactorCovariances" + factorNames;
    }
}
