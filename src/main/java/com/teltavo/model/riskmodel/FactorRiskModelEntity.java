package com.teltavo.model.riskmodel;

import com.teltavo.model.Tag;
import com.teltavo.model.TaggableEntity;
import com.teltavo.model.encryption.EncryptionType;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The date-independent description of a factor risk model: name, description, tags, the name of
 * its specific risk attribute, the encryption of its values and its model type.
 */
public class FactorRiskModelEntity implements TaggableEntity, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Appended to the model name to name the specific risk attribute when none is given.
     */
    public static final String DEFAULT_SPECIFIC_RISK_SUFFIX = ".SpecificRisk";

    private final String name;
    private final String description;
    private final Set<Tag> tags;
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
        this.name = name;
        this.description = description;
        this.tags = (tags == null) ? Collections.<Tag> emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tags));
        this.specificRiskAttributeName = specificRiskAttributeName;
        this.encryptionType = encryptionType;
        this.modelType = modelType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Read-only.
     */
    @Override
    public Set<Tag> getTags() {
        return tags;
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
        return Objects.equals(name, other.name) && Objects.equals(description, other.description)
                && tags.equals(other.tags) && Objects.equals(specificRiskAttributeName, other.specificRiskAttributeName)
                && encryptionType == other.encryptionType && modelType == other.modelType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, tags, specificRiskAttributeName, encryptionType, modelType);
    }

    @Override
    public String toString() {
        return "FactorRiskModelEntity[" + name + ", " + modelType + ", " + encryptionType + ", specific risk "
                + specificRiskAttributeName + "]";
    }
}
