package com.teltavo.model.riskmodel;

import com.teltavo.model.AbstractIdentity;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

/**
 * A factor risk model on a date: the specific risk of each asset, one exposure attribute per
 * factor, the factor covariance matrix (row and column i belong to the i-th exposure), specific
 * covariances between assets, a base currency and a model type. A header has no specific risk,
 * no exposures and an empty matrix. Equal and ordered by name and date.
 */
public class FactorRiskModel extends AbstractIdentity implements Comparable<FactorRiskModel> {
    private static final long serialVersionUID = 1L;

    private final Attribute<Double> specificRisks;
    private final List<Attribute<Double>> factorExposures;
    private final RealMatrix covarianceMatrix;
    private final Currency baseCurrency;
    private final ModelType modelType;
    private Set<SpecificCovariance> specificCovariances = Collections.emptySet();

    /**
     * @param specificRisks may be null for a header
     * @param covarianceMatrix empty, or square with one row per exposure; null means empty
     * @param tags null means no tags
     */
    public FactorRiskModel(String name, String description, LocalDate date, Attribute<Double> specificRisks,
            List<Attribute<Double>> factorExposures, RealMatrix covarianceMatrix, Currency baseCurrency, Set<Tag> tags,
            ModelType modelType) {
        super(name, description, date, tags);
        this.specificRisks = specificRisks;
        this.factorExposures = (factorExposures == null) ? new ArrayList<>() : new ArrayList<>(factorExposures);
        this.covarianceMatrix = (covarianceMatrix == null) ? new Array2DRowRealMatrix() : covarianceMatrix;
        int size = this.covarianceMatrix.getRowDimension();
        Preconditions.checkArgument(size == this.covarianceMatrix.getColumnDimension()
                && (size == 0 || size == this.factorExposures.size()),
                "Covariance matrix of factor risk model %s must be square with one row per exposure (%s)", name,
                this.factorExposures.size());
        this.baseCurrency = baseCurrency;
        this.modelType = modelType;
    }

    public Attribute<Double> getSpecificRisks() {
        return specificRisks;
    }

    /**
     * The name of the specific risk attribute, or null when there is none.
     */
    public String getSpecificRisksAttributeName() {
        return specificRisks == null ? null : specificRisks.getName();
    }

    /**
     * The exposure attributes in matrix order.
     */
    public List<Attribute<Double>> getFactorExposures() {
        return Collections.unmodifiableList(factorExposures);
    }

    /**
     * The factor names, i.e. the exposure attribute names, in matrix order.
     */
    public Set<String> getFactorNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Attribute<Double> exposure : factorExposures) {
            names.add(exposure.getName());
        }
        return names;
    }

    public RealMatrix getCovarianceMatrix() {
        return covarianceMatrix;
    }

    public Currency getBaseCurrency() {
        return baseCurrency;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public Set<SpecificCovariance> getSpecificCovariances() {
        return specificCovariances;
    }

    /**
     * Null means none.
     */
    public void setSpecificCovariances(Set<SpecificCovariance> specificCovariances) {
        this.specificCovariances = (specificCovariances == null) ? Collections.<SpecificCovariance> emptySet()
                : specificCovariances;
    }

    /**
     * Every asset with a specific risk or an exposure.
     */
    public Set<Asset> getAllAssets() {
        Set<Asset> assets = new LinkedHashSet<>();
        if (specificRisks != null) {
            assets.addAll(specificRisks.keySet());
        }
        for (Attribute<Double> exposure : factorExposures) {
            assets.addAll(exposure.keySet());
        }
        return assets;
    }

    @Override
    public int compareTo(FactorRiskModel other) {
        return compareIdentity(other);
    }

    @Override
    public String toString() {
        return "FactorRiskModel[" + getName() + ", " + getDate() + ", " + modelType + ", " + factorExposures.size()
                + " factors, " + getAllAssets().size() + " assets, base currency " + baseCurrency + "]";
    }
}
