package com.teltavo.model.riskmodel;

import com.teltavo.model.AbstractEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.encryption.EncryptionType;

import java.util.Objects;
import java.util.Set;

/**
 * The date-independent description of a factor risk model: name, description, tags, the name of
 * its specific risk attribute, the encryption of its values and its model type. Entities with
 * equal fields are equal.
 */
public class FactorRiskModelEntity extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Appended to the model name to name the specific risk attribute when none is given.
     */
    public static final String DEFAULT_SPECIFIC_RISK_SUFFIX = ".SpecificRisk";

    private final String specificRiskAttributeName;
    private final EncryptionType encryptionType;
    private final ModelType modelType;

    /**
     * The specific risk attribute is named after the model, e.g. "M.SpecificRisk" for model "M".
     */
    public FactorRiskModelEntity(String name, String description, Set<Tag> tags, EncryptionType encryptionType,
            ModelType modelType) {
        this(name, description, tags, name + DEFAULT_SPECIFIC_RISK_SUFFIX, encryptionType, modelType);
    }

    public FactorRiskModelEntity(String name, String description, Set<Tag> tags, String specificRiskAttributeName,
            EncryptionType encryptionType, ModelType modelType) {
        super(name, description, tags);
        this.specificRiskAttributeName = specificRiskAttributeName;
        this.encryptionType = encryptionType;
        this.modelType = modelType;
    }

    public String getSpecificRiskAttributeName() {
        return specificRiskAttributeName;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public ModelType getModelType() {
        return modelType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FactorRiskModelEntity)) {
            return false;
        }
        FactorRiskModelEntity other = (FactorRiskModelEntity) obj;
        return Objects.equals(getName(), other.getName()) && Objects.equals(getDescription(), other.getDescription())
                && getTags().equals(other.getTags())
                && Objects.equals(specificRiskAttributeName, other.specificRiskAttributeName)
                && encryptionType == other.encryptionType && modelType == other.modelType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getDescription(), getTags(), specificRiskAttributeName, encryptionType, modelType);
    }

    @Override
    public String toString() {
        return "FactorRiskModelEntity[" + getName() + ", " + modelType + ", " + encryptionType + ", specific risk "
                + specificRiskAttributeName + "]";
    }
}
