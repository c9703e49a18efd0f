/*
 * Declares the storage and access-control contract for factor risk models. Whole models are read
 * and saved by name and LocalDate, and can be cut down to a restricting set of Asset. The parts of
 * a model (specific covariances, specific risks, factor exposures, factor covariances and
 * variances) have their own getters and savers. A second group handles AccessModel sharing and
 * per-user read and write checks, and a third lists names, dates, entities and view summaries.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorCovariances;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;
import com.teltavo.model.riskmodel.SpecificCovariance;
import com.teltavo.model.view.FactorRiskModelViewSummary;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

public interface IDataControllerFactorRiskModel extends IDataControllerContextAware {

    FactorRiskModel getFactorRiskModel(FactorRiskModel entityHeader);

    /**
     * The restrictSet overloads take a set of Asset that the other two forms lack; the same
     * parameter appears again on the specific-covariance, specific-risk and exposure getters.
     */
    FactorRiskModel getFactorRiskModel(FactorRiskModel entityHeader, Set<Asset> restrictSet);

    FactorRiskModel getFactorRiskModel(String name, LocalDate date);

    FactorRiskModel getFactorRiskModel(String name, LocalDate date, Set<Asset> restrictSet);

    Set<SpecificCovariance> getSpecificCovariances(String name, LocalDate date, Set<Asset> restrictSet);

    Attribute<Double> getSpecificRisks(String name, LocalDate date, Set<Asset> restrictSet);

    void saveSpecificCovariances(String name, LocalDate date, Set<SpecificCovariance> specificCovariances);

    SortedSet<LocalDate> getFactorRiskModelDates(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<FactorRiskModel> getFactorRiskModelHeaders(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<FactorRiskModel> getFactorRiskModelHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getFactorRiskModelNames();

    SortedSet<String> getActiveFactorRiskModelNames(LocalDate startDate, LocalDate endDate);

    SortedSet<String> getFactorRiskModelNamesForTag(Tag tag);

    SortedSet<String> getActiveFactorRiskModelNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    Set<Tag> getTagsForFactorRiskModelName(String name);

    /**
     * Batch form of isFactorRiskModelEncrypted that maps each requested model name to its
     * EncryptionType.
     */
    Map<String, EncryptionType> areFactorRiskModelsEncrypted(Set<String> modelNames);

    EncryptionType isFactorRiskModelEncrypted(String modelName);

    SortedSet<LocalDate> getAssetDatesInFactorRiskModel(String frmName, Asset asset);

    /**
     * The saveFactorRiskModel overloads differ in what they pass along: an EncryptionType, a set
     * of extra Attribute objects, a set of sparse attribute names, the three boolean flags, or an
     * AccessModel. An overload that lacks an argument states no default for it.
     */
    void saveFactorRiskModel(FactorRiskModel factorRiskModel, EncryptionType encryption);

    void saveFactorRiskModel(FactorRiskModel factorRiskModel);

    void saveFactorRiskModelSet(Set<? extends FactorRiskModel> factorRiskModels, EncryptionType encryption);

    void saveFactorRiskModelSet(Set<? extends FactorRiskModel> factorRiskModels);

    void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes, EncryptionType encryption);

    void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes);

    void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes, Set<String> sparseAttributesNames);

    /**
     * The widest save overload, and the only one that takes hasRisk, hasReturn and hasExposure as
     * separate primitive booleans.
     */
    void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes, EncryptionType encryption, Set<String> sparseAttributesNames, boolean hasRisk, boolean hasReturn, boolean hasExposure);

    void deleteFactorRiskModel(String name, LocalDate date);

    /**
     * Takes only a start date, unlike deleteFactorRiskModel, which takes either a single date or
     * just the name.
     */
    void deleteFactorRiskModelForDateRange(String name, LocalDate startDate);

    void deleteFactorRiskModel(String name);

    Set<String> getModelsReferencingAttribute(String attributeName, LocalDate date);

    void renameFactorRiskModel(String oldName, String newName);

    Attribute<Double> getFactorExposure(String frmName, String factorName, LocalDate date, Set<Asset> restrictSet);

    /**
     * Plural form of getFactorExposure that returns one Attribute<Double> for each requested
     * factor name, in a Map.
     */
    Map<String, Attribute<Double>> getFactorExposures(String frmName, Set<String> factorNames, LocalDate date, Set<Asset> restrictSet);

    SortedSet<LocalDate> getFactorExposureDates(String frmName, String factorName, LocalDate startDate, LocalDate endDate);

    /**
     * Nested map: the outer key is the date, and the inner map goes from a String key to a Double
     * variance.
     */
    Map<LocalDate, Map<String, Double>> getFactorVariances(String frmName, LocalDate startDate, LocalDate endDate);

    void createFactorRiskModelEntity(FactorRiskModelEntity factorRiskModelEntity);

    void saveFactorRiskModel(FactorRiskModel model, AccessModel accessModel);

    void createFactorRiskModelEntity(FactorRiskModelEntity entity, AccessModel accessModel);

    /**
     * Pairs each model with its own AccessModel in a Map, so each model in the batch can have
     * different sharing.
     */
    void saveFactorRiskModelSet(Map<? extends FactorRiskModel, AccessModel> models);

    void saveFactorRiskModelAccessModel(String modelName, AccessModel accessModel);

    AccessModel getFactorRiskModelAccessModel(String modelName);

    SortedSet<String> getFactorRiskModelsVisibleToUser(String userName);

    SortedSet<String> getFactorRiskModelsVisibleToGroup(String groupName);

    SortedSet<String> getFactorRiskModelNamesByTagAndGroup(String groupName, Tag tag);

    Map<String, AccessModel> getAccessModelForAllFactorRiskModels();

    Set<String> getFactorRiskModelNamesByTagAndOwner(Tag tag, String ownerUsername);

    /**
     * These checks return a boxed Boolean, so null is a possible result; unboxing it straight into
     * a boolean throws NullPointerException.
     */
    Boolean userCanWriteFactorRiskModelAccessModel(String modelName);

    Boolean userCanWriteFactorRiskModel(String name);

    Boolean factorRiskModelExists(String name);

    Boolean userCanReadFactorRiskModel(String frmName);

    SortedSet<LocalDate> getFactorRiskModelDateRange(String name, LocalDate minDate, LocalDate maxDate);

    FactorRiskModelEntity getFactorRiskModelEntity(String name);

    Set<FactorRiskModelEntity> getActiveFactorRiskModelEntities(LocalDate startDate, LocalDate endDate, Tag tag);

    Set<FactorRiskModelEntity> getFactorRiskModelEntities(Tag tag, Set<String> names);

    void updateFactorRiskModelEntity(FactorRiskModelEntity model);

    /**
     * Returns the FactorRiskModelEntity wrapped in AuthorizedEntity, a generic holder that the
     * portfolio controller also uses.
     */
    AuthorizedEntity<FactorRiskModelEntity> getFactorRiskModelAuthorizedEntity(String name);

    Set<AuthorizedEntity<FactorRiskModelEntity>> getFactorRiskModelAuthorizedEntities(Tag tag, Set<String> names);

    FactorCovariances getFactorCovariances(String name, LocalDate date);

    Set<String> getFactorNames(String name, LocalDate date);

    /**
     * The factor names are passed as a List next to the RealMatrix, since a matrix carries no
     * labels; the list order is the only thing that can tie a name to a matrix row or column.
     */
    void saveFactorCovariances(String name, LocalDate date, RealMatrix covariances, List<String> factorNames);

    Boolean isCustomRiskModel(String name);

    Boolean isNonTeltavoRiskModel(String name);

    Set<FactorRiskModelViewSummary> getFactorRiskModelViewSummaries();
}
