/*
 * Serves factor risk model queries, saves, deletes, tag and encryption lookups, exposures,
 * variances, covariances and access models. Each method checks its arguments with Guava
 * Preconditions and hands the work to an injected FactorRiskModelManager or AccessModelManager.
 * Most calls pass along the current user's credentials, read from the inherited context. The
 * access-model variants run in a fixed order: the model or entity is stored first with
 * EncryptionType.NONE, then its access model is saved under the model's name through
 * saveFactorRiskModelAccessModel. The map-based set save checks the caller's right to edit every
 * model's access model before anything is stored.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.manager.AccessModelManager;
import com.teltavo.datacontroller.internal.manager.FactorRiskModelManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerFactorRiskModel;
import com.teltavo.idatacontroller.internal.AbstractDataController;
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
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

/**
 * The DataControllerFactorRiskModel implements the IDataControllerFactorRiskModel interface,
 * and therefore can be used to query Factor Risk Model information and results.
 */
@Transactional
public class DataControllerFactorRiskModel extends AbstractDataController implements IDataControllerFactorRiskModel {
    /**
     * Null-check message used by the save methods for the model argument.
     */
    private static final String FACTOR_RISK_MODEL = "factorRiskModel";
    /**
     * Null-check message shared by every method that takes a plain model name.
     */
    private static final String NAME_PARAM = "name";
    /**
     * Null-check message for frmName in the exposure and variance methods.
     */
    private static final String FRM_NAME_NOT_NULL = "frmName cannot be null";
    private static final String NYI = "Not yet implemented";

    /**
     * Receives almost every delegated call in this class, together with the caller's credentials.
     */
    @Inject
    private FactorRiskModelManager factorRiskModelManager;

    /**
     * Used only for reading, saving and edit-permission checks on per-model access models.
     */
    @Inject
    private AccessModelManager accessModelManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public FactorRiskModel getFactorRiskModel(FactorRiskModel entityHeader) {
        // Passes null for restrictSet, which the two-argument overload forwards unchanged to the
        // manager.
        return getFactorRiskModel(entityHeader, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FactorRiskModel getFactorRiskModel(FactorRiskModel entityHeader, @Nullable Set<Asset> restrictSet) {
        // Only the header is required; restrictSet may be null and goes to getFromHeader as given.
        Preconditions.checkNotNull(entityHeader, "factor risk model Header");
        return factorRiskModelManager.getFromHeader(entityHeader, restrictSet, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FactorRiskModel getFactorRiskModel(String name, LocalDate date) {
        // Passes null for restrictSet to the three-argument overload below.
        return getFactorRiskModel(name, date, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FactorRiskModel getFactorRiskModel(String name, LocalDate date, @Nullable Set<Asset> restrictSet) {
        // Both name and date are required to pick one dated model; a null fails here with a
        // NullPointerException naming the argument.
        Preconditions.checkNotNull(name, NAME_PARAM);
        Preconditions.checkNotNull(date, "date");
        return factorRiskModelManager.get(name, date, restrictSet, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<SpecificCovariance> getSpecificCovariances(String name, LocalDate date, @Nullable Set<Asset> restrictSet) {
        Preconditions.checkNotNull(name, NAME_PARAM);
        Preconditions.checkNotNull(date, "date");
        // Name and date are required; restrictSet is optional and forwarded as given.
        return factorRiskModelManager.getSpecificCovariances(name, date, restrictSet);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Attribute<Double> getSpecificRisks(String name, LocalDate date, @Nullable Set<Asset> restrictSet) {
        Preconditions.checkNotNull(name, NAME_PARAM);
        Preconditions.checkNotNull(date, "date");
        // Same required arguments as the covariance lookup above; the result is a Double-valued
        // attribute built by the manager.
        return factorRiskModelManager.getSpecificRisks(name, date, restrictSet, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveSpecificCovariances(String name, LocalDate date, Set<SpecificCovariance> specificCovariances) {
        Preconditions.checkNotNull(name, NAME_PARAM);
        Preconditions.checkNotNull(date, "date");
        // Only name and date are checked here; the covariance set is forwarded as given along with
        // the caller's credentials.
        factorRiskModelManager.saveSpecificCovariances(name, date, specificCovariances, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<LocalDate> getFactorRiskModelDates(@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        // All three filters may be null and go to the manager unchanged, so the manager decides
        // what a missing name or open bound covers.
        return factorRiskModelManager.getDatesPresent(name, startDate, endDate, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<FactorRiskModel> getFactorRiskModelHeaders(@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        // Same optional filters as the date query above, but the manager returns the model headers
        // instead of bare dates.
        return factorRiskModelManager.getHeaders(name, startDate, endDate, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<FactorRiskModel> getFactorRiskModelHeadersForTag(Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        // The tag is required; either date bound may be null.
        Preconditions.checkNotNull(tag, "tag");
        return factorRiskModelManager.getHeadersForTag(tag, startDate, endDate, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<String> getFactorRiskModelNames() {
        // Takes no filter, so the returned names come from the manager for the caller's
        // credentials alone.
        return factorRiskModelManager.getNames(getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<String> getActiveFactorRiskModelNames(LocalDate startDate, LocalDate endDate) {
        // Unlike the header and date queries, these date bounds are not marked Nullable and are
        // not checked here.
        return factorRiskModelManager.getActiveNames(startDate, endDate, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<String> getFactorRiskModelNamesForTag(Tag tag) {
        Preconditions.checkNotNull(tag, "tag");
        // The tag is required; a null fails before the manager is reached.
        return factorRiskModelManager.getNamesForTag(tag, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<String> getActiveFactorRiskModelNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
        Preconditions.checkNotNull(tag, "tag");
        // Tag is required; the date bounds are passed through unchecked.
        return factorRiskModelManager.getActiveNamesForTag(tag, startDate, endDate, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Tag> getTagsForFactorRiskModelName(String name) {
        Preconditions.checkNotNull(name, NAME_PARAM);
        // Name is required; the tag set comes from the manager for the caller's credentials.
        return factorRiskModelManager.getTagsForName(name, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, EncryptionType> areFactorRiskModelsEncrypted(Set<String> modelNames) {
        Preconditions.checkNotNull(modelNames, "modelNames");
        // Batch form of isFactorRiskModelEncrypted: the whole name set goes to the manager in one
        // call and comes back as a name-to-EncryptionType map.
        return factorRiskModelManager.areEncrypted(modelNames, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EncryptionType isFactorRiskModelEncrypted(String modelName) {
        Preconditions.checkNotNull(modelName, "modelName");
        // Single-name form of the batch encryption query above.
        return factorRiskModelManager.isEncrypted(modelName, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<LocalDate> getAssetDatesInFactorRiskModel(String frmName, Asset asset) {
        Preconditions.checkNotNull(frmName, "frmName");
        Preconditions.checkNotNull(asset, "asset");
        // Both the model name and the asset are required before asking for the dates on which that
        // asset appears.
        return factorRiskModelManager.getAssetDates(frmName, asset, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveFactorRiskModel(FactorRiskModel factorRiskModel, EncryptionType encryption) {
        // Stores the model with the given encryption type; the one-argument overload below leaves
        // the encryption choice to the manager.
        Preconditions.checkNotNull(factorRiskModel, FACTOR_RISK_MODEL);
        factorRiskModelManager.save(factorRiskModel, getContext().getUserCredentials(), encryption);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveFactorRiskModel(FactorRiskModel factorRiskModel) {
        Preconditions.checkNotNull(factorRiskModel, FACTOR_RISK_MODEL);
        // Same null check as the encrypted overload, but no encryption type is passed.
        factorRiskModelManager.save(factorRiskModel, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveFactorRiskModelSet(Set<? extends FactorRiskModel> factorRiskModels, EncryptionType encryption) {
        Preconditions.checkNotNull(factorRiskModels);
        // A fresh empty HashSet fills the manager's last set argument, so no names are supplied in
        // it for this batch.
        factorRiskModelManager.saveSet(factorRiskModels, getContext().getUserCredentials(), encryption, new HashSet<String>());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveFactorRiskModelSet(Set<? extends FactorRiskModel> factorRiskModels) {
        Preconditions.checkNotNull(factorRiskModels);
        // Same as the encrypted batch save above, but no encryption type is passed.
        factorRiskModelManager.saveSet(factorRiskModels, getContext().getUserCredentials(), new HashSet<String>());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes,
            EncryptionType encryption) {
        Preconditions.checkNotNull(factorRiskModel, FACTOR_RISK_MODEL);
        // An empty new HashSet fills the place that the sparseAttributesNames overloads fill, so
        // no sparse attribute names are passed.
        factorRiskModelManager.save(factorRiskModel, frmAttributes, getContext().getUserCredentials(), encryption, new HashSet<String>());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes) {
        Preconditions.checkNotNull(factorRiskModel, FACTOR_RISK_MODEL);
        // As above but without an encryption type; the empty set again stands for no sparse
        // attribute names.
        factorRiskModelManager.save(factorRiskModel, frmAttributes, getContext().getUserCredentials(), new HashSet<String>());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes, Set<String> sparseAttributesNames) {
        Preconditions.checkNotNull(factorRiskModel, FACTOR_RISK_MODEL);
        // sparseAttributesNames is forwarded as given; no encryption argument is passed.
        factorRiskModelManager.save(factorRiskModel, frmAttributes, getContext().getUserCredentials(), sparseAttributesNames);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes, EncryptionType encryption, Set<String> sparseAttributesNames, boolean hasRisk, boolean hasReturn, boolean hasExposure) {
        Preconditions.checkNotNull(factorRiskModel, FACTOR_RISK_MODEL);
        // The three flags go to the manager with the rest of the arguments; nothing here checks
        // them against the model's contents.
        factorRiskModelManager.save(factorRiskModel, frmAttributes, getContext().getUserCredentials(), encryption, sparseAttributesNames, hasRisk, hasReturn, hasExposure);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteFactorRiskModel(String name, LocalDate date) {
        Preconditions.checkNotNull(name, NAME_PARAM);
        Preconditions.checkNotNull(date, "date");
        // Removes one dated model; the name-only overload below reuses this manager call with a
        // null date.
        factorRiskModelManager.delete(name, date, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteFactorRiskModelForDateRange(String name, LocalDate startDate) {
        Preconditions.checkNotNull(name, NAME_PARAM);
        Preconditions.checkNotNull(startDate, "startDate");
        // Only a start date is taken; the manager decides how far the range extends from it.
        factorRiskModelManager.deleteRange(name, startDate, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteFactorRiskModel(String name) {
        Preconditions.checkNotNull(name, NAME_PARAM);
        // Passes null as the date to the same manager delete used for one date, so the manager's
        // null-date handling decides what is removed.
        factorRiskModelManager.delete(name, null, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getModelsReferencingAttribute(String attributeName, LocalDate date) {
        // Only the attribute name is required; date may reach the manager as null.
        Preconditions.checkNotNull(attributeName, "attributeName can not be null");
        return factorRiskModelManager.getNamesReferencingAttribute(attributeName, date, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renameFactorRiskModel(String oldName, String newName) {
        Preconditions.checkNotNull(oldName, "oldName");
        Preconditions.checkNotNull(newName, "newName");
        throw new UnsupportedOperationException(NYI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Attribute<Double> getFactorExposure(String frmName, String factorName, LocalDate date, @Nullable Set<Asset> restrictSet) {
        // All three of model name, factor name and date are required for a single-factor exposure.
        Preconditions.checkNotNull(frmName, FRM_NAME_NOT_NULL);
        Preconditions.checkNotNull(factorName, "factorName cannot be null");
        Preconditions.checkNotNull(date, "date cannot be null");
        return factorRiskModelManager.getFactorExposure(frmName, factorName, date, restrictSet, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Attribute<Double>> getFactorExposures(String frmName, Set<String> factorNames, LocalDate date, Set<Asset> restrictSet) {
        // Only frmName and date are checked; factorNames and restrictSet go to the manager as
        // given.
        Preconditions.checkNotNull(frmName, FRM_NAME_NOT_NULL);
        Preconditions.checkNotNull(date, "date cannot be null");
        return factorRiskModelManager.getFactorExposures(frmName, factorNames, date, restrictSet, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<LocalDate> getFactorExposureDates(String frmName, String factorName, LocalDate startDate, LocalDate endDate) {
        Preconditions.checkNotNull(frmName, FRM_NAME_NOT_NULL);
        Preconditions.checkNotNull(factorName, "factorName cannot be null");
        // The order check runs only when both bounds are present, so a range open at either end is
        // accepted. Equal bounds pass because isAfter is false for the same day, while a start one
        // day past the end throws IllegalArgumentException.
        if (startDate != null && endDate != null) {
            Preconditions.checkArgument(!startDate.isAfter(endDate), "startDate cannot be after endDate");
        }

        return factorRiskModelManager.getFactorExposureDates(frmName, factorName, startDate, endDate, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<LocalDate, Map<String, Double>> getFactorVariances(String frmName, LocalDate startDate, LocalDate endDate) {
        // Only frmName is required; both date bounds are passed through unchecked.
        Preconditions.checkNotNull(frmName, FRM_NAME_NOT_NULL);

        return factorRiskModelManager.getFactorVariances(frmName, startDate, endDate, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createFactorRiskModelEntity(FactorRiskModelEntity factorRiskModelEntity) {
        Preconditions.checkNotNull(factorRiskModelEntity);
        // Stores a new model entity with the caller's credentials after a bare null check.
        factorRiskModelManager.createEntity(factorRiskModelEntity, getContext().getUserCredentials());
    }

    /**
     * Saves the model unencrypted, then its access model under the model's name. If the model save
     * throws, the access model is never written.
     */
    @Override
    public void saveFactorRiskModel(FactorRiskModel model, AccessModel accessModel) {
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(accessModel);
        IUserCredentials credentials = getContext().getUserCredentials();
        factorRiskModelManager.save(model, credentials, EncryptionType.NONE);
        saveFactorRiskModelAccessModel(model.getName(), accessModel);
    }

    /**
     * Same two-step order as the model save above, applied to an entity: create first, then save
     * the access model under the entity's name.
     */
    @Override
    public void createFactorRiskModelEntity(FactorRiskModelEntity entity, AccessModel accessModel) {
        Preconditions.checkNotNull(entity);
        Preconditions.checkNotNull(accessModel);
        IUserCredentials credentials = getContext().getUserCredentials();
        factorRiskModelManager.createEntity(entity, credentials);
        saveFactorRiskModelAccessModel(entity.getName(), accessModel);
    }

    /**
     * Runs in three phases: check access-model edit rights for every key, store all keys in one
     * unencrypted saveSet, then write each entry's access model. A refusal in the first phase
     * stops the batch before any model is stored.
     */
    @Override
    public void saveFactorRiskModelSet(Map<? extends FactorRiskModel, AccessModel> models) {
        Preconditions.checkNotNull(models);
        IUserCredentials credentials = getContext().getUserCredentials();
        Set<? extends FactorRiskModel> modelSet = models.keySet();
        validateUserCanEditAccessModels(credentials, modelSet);
        factorRiskModelManager.saveSet(modelSet, credentials, EncryptionType.NONE);

        // Access models are written only after the whole set has been stored, one per map entry,
        // keyed by the model's name.
        for (Map.Entry<? extends FactorRiskModel, AccessModel> entry : models.entrySet()) {
            FactorRiskModel model = entry.getKey();
            AccessModel accessModel = entry.getValue();
            saveFactorRiskModelAccessModel(model.getName(), accessModel);
        }
    }

    /**
     * Throws PermissionViolationException for the first model whose access model the caller may
     * not edit. The exception names the user, the CHANGE_ACCESS_MODEL action and the model; models
     * after it are not checked.
     */
    private void validateUserCanEditAccessModels(IUserCredentials credentials, Set<? extends FactorRiskModel> modelSet) {
        for (FactorRiskModel factorRiskModel : modelSet) {
            String name = factorRiskModel.getName();
            Boolean userCanEditFactorRiskModelAccessModel = userCanWriteFactorRiskModelAccessModel(name);
            // The Boolean result is auto-unboxed here, so a null answer from the permission check
            // would throw NullPointerException.
            if (!userCanEditFactorRiskModelAccessModel) {
                throw PermissionViolationException.unableToPerformAction(credentials.getUsername(),
                        PermissionViolationException.Action.CHANGE_ACCESS_MODEL, name);
            }
        }
    }

    /**
     * Shared by the three access-model save paths above and callable directly; both arguments are
     * required.
     */
    @Override
    public void saveFactorRiskModelAccessModel(String modelName, AccessModel accessModel) {
        Preconditions.checkNotNull(modelName);
        Preconditions.checkNotNull(accessModel);
        IUserCredentials credentials = getContext().getUserCredentials();
        accessModelManager.saveFactorRiskModelAccessModel(modelName, accessModel, credentials);
    }

    @Override
    public AccessModel getFactorRiskModelAccessModel(String modelName) {
        // Model name is required; the access model is read with the caller's credentials.
        Preconditions.checkNotNull(modelName);
        return accessModelManager.getFactorRiskModelAccessModel(modelName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getFactorRiskModelsVisibleToUser(String userName) {
        // Lists the models visible to the named user; the caller's own credentials are passed as
        // well.
        Preconditions.checkNotNull(userName);
        return factorRiskModelManager.getNamesVisibleToUser(userName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getFactorRiskModelsVisibleToGroup(String groupName) {
        // Group counterpart of the user visibility query above.
        Preconditions.checkNotNull(groupName);
        return factorRiskModelManager.getNamesVisibleToGroup(groupName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getFactorRiskModelNamesByTagAndGroup(String groupName, Tag tag) {
        // Unlike the other name checks, this rejects the empty string too, throwing
        // IllegalArgumentException rather than NullPointerException; the tag is not checked.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
        return factorRiskModelManager.getNamesByTagAndGroup(groupName, tag, getContext().getUserCredentials());
    }

    @Override
    public Map<String, AccessModel> getAccessModelForAllFactorRiskModels() {
        // Two steps: first the names the manager returns for the caller, then the access models
        // for exactly those names.
        IUserCredentials credentials = getContext().getUserCredentials();
        SortedSet<String> names = factorRiskModelManager.getNames(credentials);
        return accessModelManager.getAllFactorRiskModelsWithAccessModels(names, credentials);
    }

    @Override
    public Set<String> getFactorRiskModelNamesByTagAndOwner(Tag tag, String ownerUsername) {
        // Neither the tag nor the owner name is checked here.
        return factorRiskModelManager.getNamesByTagAndOwner(tag, ownerUsername, getContext().getUserCredentials());
    }

    @Override
    public Boolean userCanWriteFactorRiskModelAccessModel(String modelName) {
        // Also used by the batch permission check above for each model in a set.
        Preconditions.checkNotNull(modelName);
        return accessModelManager.userCanEditFactorRiskModelAccessModel(modelName, getContext().getUserCredentials());
    }

    @Override
    public Boolean userCanWriteFactorRiskModel(String name) {
        // Asks about write access to the model itself, as opposed to its access model.
        return factorRiskModelManager.canWrite(name, getContext().getUserCredentials());
    }

    @Override
    public Boolean factorRiskModelExists(String name) {
        // Asks the manager by name alone, without the caller's credentials.
        return factorRiskModelManager.exists(name);
    }

    @Override
    public Boolean userCanReadFactorRiskModel(String frmName) {
        // Read access is answered by the manager's deepCanRead rather than a plain read check.
        return factorRiskModelManager.deepCanRead(frmName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<LocalDate> getFactorRiskModelDateRange(String name, LocalDate minDate, LocalDate maxDate) {
        // Uses checkArgument, so a null name throws IllegalArgumentException instead of the
        // NullPointerException of checkNotNull used elsewhere.
        Preconditions.checkArgument(name != null, "FactorRiskModel name cannot be null.");
        return factorRiskModelManager.getFactorRiskModelDateRange(name, minDate, maxDate, getContext().getUserCredentials());
    }

    @Override
    public FactorRiskModelEntity getFactorRiskModelEntity(String name) {
        Preconditions.checkNotNull(name);
        // Name is required; the entity is looked up with the caller's credentials.
        return factorRiskModelManager.getEntity(name, getContext().getUserCredentials());
    }

    @Override
    public Set<FactorRiskModelEntity> getActiveFactorRiskModelEntities(LocalDate startDate, LocalDate endDate, Tag tag) {
        // The dates and tag go to the manager unchecked.
        return factorRiskModelManager.getActive(startDate, endDate, tag, getContext().getUserCredentials());
    }

    @Override
    public Set<FactorRiskModelEntity> getFactorRiskModelEntities(Tag tag, Set<String> names) {
        // Filters entities by tag and name set, neither of which is checked here.
        return factorRiskModelManager.getEntities(tag, names, getContext().getUserCredentials());
    }

    @Override
    public void updateFactorRiskModelEntity(FactorRiskModelEntity model) {
        // The entity is forwarded without a null check.
        factorRiskModelManager.updateEntity(model, getContext().getUserCredentials());
    }

    @Override
    public AuthorizedEntity<FactorRiskModelEntity> getFactorRiskModelAuthorizedEntity(String name) {
      Preconditions.checkNotNull(name);
        // Like getFactorRiskModelEntity, but the manager wraps the entity in an AuthorizedEntity.
        return factorRiskModelManager.getAuthorizedEntity(name, getContext().getUserCredentials());
    }

    @Override
    public Set<AuthorizedEntity<FactorRiskModelEntity>> getFactorRiskModelAuthorizedEntities(Tag tag, Set<String> names) {
        // Set form of the authorized-entity lookup, filtered by tag and names.
        return factorRiskModelManager.getAuthorizedEntities(tag, names, getContext().getUserCredentials());
    }

    @Override
    public FactorCovariances getFactorCovariances(String name, LocalDate date) {
        // Name and date go to the manager unchecked.
        return factorRiskModelManager.getFactorCovariances(name, date, getContext().getUserCredentials());
    }

    @Override
    public Set<String> getFactorNames(String name, LocalDate date) {
        // Returns the factor names the manager holds for that model and date.
        return factorRiskModelManager.getFactorNames(name, date, getContext().getUserCredentials());
    }

    @Override
    public void saveFactorCovariances(String name, LocalDate date, RealMatrix covariances, List<String> factorNames) {
        // The matrix and the ordered factor-name list are passed together, so their pairing is
        // left to the manager.
        factorRiskModelManager.saveFactorCovariances(name, date, covariances, factorNames, getContext().getUserCredentials());
    }

    @Override
    public Boolean isCustomRiskModel(String name) {
        Preconditions.checkNotNull(name, NAME_PARAM);
        // Name is required before the manager classifies the model.
        return factorRiskModelManager.isCustomRiskModel(name, getContext().getUserCredentials());
    }

    @Override
    public Boolean isNonTeltavoRiskModel(String name) {
        Preconditions.checkNotNull(name, NAME_PARAM);
        // Same check and delegation as the custom-model query above.
        return factorRiskModelManager.isNonTeltavoRiskModel(name, getContext().getUserCredentials());

    }

    @Override
    public Set<FactorRiskModelViewSummary> getFactorRiskModelViewSummaries() {
        // Takes no arguments beyond the caller's credentials.
        return factorRiskModelManager.getFactorRiskModelViewSummaries(getContext().getUserCredentials());
    }
}
