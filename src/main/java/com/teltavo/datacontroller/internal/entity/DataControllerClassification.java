/*
 * Exposes classification reads, writes, deletes and access-model operations by forwarding each
 * call to ClassificationManager or AccessModelManager, together with the current user's
 * credentials taken from getContext(). Many methods check their arguments with Guava Preconditions
 * first, so a missing required argument fails before any manager is reached. Combined operations
 * save the classification through ClassificationManager first, then store its access model through
 * AccessModelManager under the classification's name. Every method here sits under the class-level
 * @Transactional annotation.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.AccessModelManager;
import com.teltavo.datacontroller.internal.manager.ClassificationManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerClassification;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.BucketizedClassificationInput;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationBuilderInput;
import com.teltavo.model.classification.CombinedClassificationInput;
import com.teltavo.model.classification.entity.ClassificationEntity;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.ClassificationViewSummary;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

@Transactional
public class DataControllerClassification extends AbstractDataController implements IDataControllerClassification {
    /**
     * Message passed to checkNotNull by the name-taking methods, so a null name raises a
     * NullPointerException whose message is just "name".
     */
    private static final String NAME = "name";

    /**
     * Field-injected manager for classification data, headers, names, tags, inputs and entities;
     * every call to it here except exists() also passes the caller's credentials.
     */
    @Inject
    private ClassificationManager classificationManager;

    /**
     * Field-injected manager for access models, used by the access-model methods and as the second
     * step of the combined save and create methods.
     */
    @Inject
    private AccessModelManager accessModelManager;

    @Override
    public Classification getClassification(Classification entityHeader) {
        // Passes null as the restrict set, which the overload below declares @Nullable.
        return getClassification(entityHeader, null);
    }

    @Override
    public Classification getClassification(Classification entityHeader, @Nullable Set<Asset> restrictSet) {
        // The header is required, but restrictSet may be null and is handed to the manager
        // unchanged.
        Preconditions.checkNotNull(entityHeader, "classification header");
        return classificationManager.getFromHeader(entityHeader, restrictSet, getContext().getUserCredentials());
    }

    @Override
    public Classification getClassification(String name, LocalDate date) {
        return getClassification(name, date, null);
    }

    @Override
    public Classification getClassification(String name, LocalDate date, @Nullable Set<Asset> restrictSet) {
        // Name and date are both required here, while restrictSet may be null.
        Preconditions.checkNotNull(name, NAME);
        Preconditions.checkNotNull(date, "date");
        return classificationManager.get(name, date, restrictSet, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<LocalDate> getClassificationDates(@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        // All three filters are nullable and go to the manager as given; this method does no
        // validation of its own.
        return classificationManager.getDatesPresent(name, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<Classification> getClassificationHeaders(@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        return classificationManager.getHeaders(name, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<Classification> getClassificationHeadersForTag(Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        // Only the tag is required; either date bound may be null.
        Preconditions.checkNotNull(tag, "tag");
        return classificationManager.getHeadersForTag(tag, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getClassificationNames() {
        return classificationManager.getNames(getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getActiveClassificationNames(LocalDate startDate, LocalDate endDate) {
        // Neither date is checked here, so null bounds reach the manager as they are.
        return classificationManager.getActiveNames(startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getClassificationNamesForTag(Tag tag) {
        Preconditions.checkNotNull(tag, "tag");
        return classificationManager.getNamesForTag(tag, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getActiveClassificationNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
        Preconditions.checkNotNull(tag, "tag");
        // The tag must be non-null, while the two dates are passed through without checks.
        return classificationManager.getActiveNamesForTag(tag, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public Set<Tag> getTagsForClassificationName(String name) {
        Preconditions.checkNotNull(name, NAME);
        return classificationManager.getTagsForName(name, getContext().getUserCredentials());
    }

    @Override
    public BucketizedClassificationInput getBucketizedClassificationInput(String name) {
        // The three input getters below share the same shape: check that the name is non-null,
        // then delegate with the caller's credentials.
        Preconditions.checkNotNull(name, NAME);
        return classificationManager.getBucketizedClassificationInput(name, getContext().getUserCredentials());
    }

    @Override
    public CombinedClassificationInput getCombinedClassificationInput(String name) {
        Preconditions.checkNotNull(name, NAME);
        return classificationManager.getCombinedClassificationInput(name, getContext().getUserCredentials());
    }

    @Override
    public ClassificationBuilderInput getClassificationBuilderInput(String name) {
        Preconditions.checkNotNull(name, NAME);
        return classificationManager.getClassificationBuilderInput(name, getContext().getUserCredentials());
    }

    @Override
    public void saveClassification(Classification entity) {
        Preconditions.checkNotNull(entity, "classification");
        // Delegates to the manager's save overload for Classification, which Java picks at compile
        // time from the argument's static type.
        classificationManager.save(entity, getContext().getUserCredentials());
    }

    @Override
    public void saveClassificationSet(Set<? extends Classification> entities) {
        Preconditions.checkNotNull(entities, "classification set");
        // The set itself must be non-null; its elements are not checked here.
        classificationManager.saveSet(entities, getContext().getUserCredentials());
    }

    @Override
    public void saveBucketizedClassificationInput(BucketizedClassificationInput bucketizedClassificationInput) {
        // No null check is made here; the manager's save overload for
        // BucketizedClassificationInput is chosen from the parameter's static type, as in the two
        // methods below.
        classificationManager.save(bucketizedClassificationInput, getContext().getUserCredentials());
    }

    @Override
    public void saveCombinedClassificationInput(CombinedClassificationInput combinedClassificationInput) {
        classificationManager.save(combinedClassificationInput, getContext().getUserCredentials());
    }

    @Override
    public void saveClassificationBuilderInput(ClassificationBuilderInput classificationBuilderInput) {
        classificationManager.save(classificationBuilderInput, getContext().getUserCredentials());
    }

    @Override
    public void deleteClassification(String name, LocalDate date) {
        // Both parts are required; the name and date are passed on to delete together.
        Preconditions.checkNotNull(name, "name cannot be null");
        Preconditions.checkNotNull(date, "date cannot be null");
        classificationManager.delete(name, date, getContext().getUserCredentials());
    }

    @Override
    public void deleteClassification(String name) {
        Preconditions.checkNotNull(name, "name cannot be null");
        // An empty name fails with an IllegalArgumentException that has no message. The same
        // delete call as above is then made, but with null in the date position.
        Preconditions.checkArgument(!"".equals(name));
        classificationManager.delete(name, null, getContext().getUserCredentials());
    }

    @Override
    public void renameClassification(String oldName, String newName) {
        Preconditions.checkNotNull(oldName, "oldName");
        Preconditions.checkNotNull(newName, "newName");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void createClassificationEntity(ClassificationEntity classificationEntity) {
        // Defaults to EncryptionType.NONE; use the overload below to choose another encryption
        // type.
        classificationManager.createEntity(classificationEntity, getContext().getUserCredentials(), EncryptionType.NONE);
    }

    @Override
    public void createClassificationEntity(ClassificationEntity classificationEntity, EncryptionType encryptionType) {
        classificationManager.createEntity(classificationEntity, getContext().getUserCredentials(), encryptionType);
    }

    @Override
    public AccessModel getClassificationAccessModel(String classificationName) {
        Preconditions.checkNotNull(classificationName);
        return accessModelManager.getClassificationAccessModel(classificationName, getContext().getUserCredentials());
    }

    @Override
    public void saveClassificationSet(Map<? extends Classification, AccessModel> classifications) {
        Preconditions.checkNotNull(classifications);

        // Credentials are read once and reused for the batch save of the classifications.
        IUserCredentials credentials = getContext().getUserCredentials();

        // All keys are saved as one set before any access model is written, so each classification
        // is stored before its model is attached to its name.
        classificationManager.saveSet(classifications.keySet(), credentials);

        // For example, a map of two classifications gives one saveSet call followed by two
        // separate access-model saves.
        saveClassificationsAccessModel(classifications, credentials);
    }

    @Override
    public Boolean userCanWriteClassificationAccessModel(String name) {
        IUserCredentials credentials = getContext().getUserCredentials();
        // Asks AccessModelManager whether the user may edit the access model directly, while
        // userCanWriteClassification below asks ClassificationManager about the classification.
        return accessModelManager.userCanEditClassificationAccessModelDirectly(name, credentials);
    }

    @Override
    public void saveClassification(Classification classification, AccessModel accessModel) {
        Preconditions.checkNotNull(classification);
        Preconditions.checkNotNull(accessModel);
        IUserCredentials credentials = getContext().getUserCredentials();
        // The classification is saved first. Its model is then stored under
        // classification.getName() by saveClassificationAccessModel, which reads the credentials
        // from the context again.
        classificationManager.save(classification, credentials);
        saveClassificationAccessModel(classification.getName(), accessModel);
    }

    @Override
    public void createClassificationEntity(ClassificationEntity entity, AccessModel accessModel) {
        Preconditions.checkNotNull(entity);
        Preconditions.checkNotNull(accessModel);
        IUserCredentials credentials = getContext().getUserCredentials();
        // The entity is created with EncryptionType.NONE before its access model is saved under
        // entity.getName(); there is no overload that takes both an access model and an encryption
        // type.
        classificationManager.createEntity(entity, credentials, EncryptionType.NONE);
        saveClassificationAccessModel(entity.getName(), accessModel);
    }

    @Override
    public void saveClassificationAccessModel(String classificationName, AccessModel accessModel) {
        Preconditions.checkNotNull(classificationName);
        Preconditions.checkNotNull(accessModel);
        // The credentials are re-read here on each call, including each entry of a batch save.
        IUserCredentials credentials = getContext().getUserCredentials();
        accessModelManager.saveClassificationAccessModel(classificationName, accessModel, credentials);
    }

    private void saveClassificationsAccessModel(Map<? extends Classification, AccessModel> classifications, IUserCredentials credentials) {
        // Each entry goes through the public saveClassificationAccessModel, so every key name and
        // model gets its own null check and its own manager call.
        for (Map.Entry<? extends Classification, AccessModel> entry : classifications.entrySet()) {
            saveClassificationAccessModel(entry.getKey().getName(), entry.getValue());
        }
    }

    @Override
    public SortedSet<String> getClassificationsVisibleToUser(String userName) {
        Preconditions.checkNotNull(userName);
        return classificationManager.getNamesVisibleToUser(userName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getClassificationsVisibleToGroup(String groupName) {
        Preconditions.checkNotNull(groupName);
        return classificationManager.getNamesVisibleToGroup(groupName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getClassificationNamesByTagAndGroup(String groupName, Tag tag) {
        // checkArgument rejects both null and "" with an IllegalArgumentException carrying this
        // message; the tag is not checked.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
        return classificationManager.getNamesByTagAndGroup(groupName, tag, getContext().getUserCredentials());
    }

    @Override
    public Map<String, AccessModel> getAccessModelForAllClassifications() {
        IUserCredentials credentials = getContext().getUserCredentials();
        // Collects the names visible under the caller's credentials, then asks AccessModelManager
        // to build a name-to-model map for exactly that set.
        Set<String> names = classificationManager.getNames(credentials);
        return accessModelManager.getAllClassificationsWithAccessModels(names, credentials);
    }

    @Override
    public Set<String> getClassificationNamesByTagAndOwner(Tag tag, String ownerUsername) {
        // Neither the tag nor the owner name is validated before delegating.
        return classificationManager.getNamesByTagAndOwner(tag, ownerUsername, getContext().getUserCredentials());
    }

    @Override
    public Boolean userCanWriteClassification(String classificationName) {
        return classificationManager.canWrite(classificationName, getContext().getUserCredentials());
    }

    @Override
    public Boolean classificationExists(String name) {
        // The only manager call in this class made without credentials; existence is looked up by
        // name alone.
        return classificationManager.exists(name);
    }

    @Override
    public Boolean userCanReadClassification(String classif) {
        // Answered by the manager's deepCanReadClassification check, using the caller's
        // credentials.
        return classificationManager.deepCanReadClassification(classif, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<LocalDate> getClassificationDateRange(String name, LocalDate minDate, LocalDate maxDate) {
        // Uses checkArgument rather than checkNotNull, so a null name raises an
        // IllegalArgumentException; the date bounds are passed through unchecked.
        Preconditions.checkArgument(name != null, "Classification name cannot be null.");
        return classificationManager.getClassificationDateRange(name, minDate, maxDate, getContext().getUserCredentials());
    }

    @Override
    public ClassificationEntity getClassificationEntity(String name) {
        Preconditions.checkNotNull(name);
        return classificationManager.getClassificationEntity(name, getContext().getUserCredentials());
    }

    @Override
    public Set<ClassificationEntity> getClassificationEntities(Tag tag, Set<String> names) {
        // The tag and the name set go to the manager as given, with no validation here.
        return classificationManager.getClassificationEntities(tag, names, getContext().getUserCredentials());
    }

    @Override
    public Set<ClassificationViewSummary> getClassificationViewSummaries() {
        return classificationManager.getClassificationViewSummaries(getContext().getUserCredentials());
    }

    @Override
    public Set<ClassificationEntity> getActiveClassificationEntities(Tag tag, LocalDate startDate, LocalDate endDate) {
        // The tag and the date bounds are all passed through without checks.
        return classificationManager.getActive(tag, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public void updateClassificationEntity(ClassificationEntity entity) {
        Preconditions.checkNotNull(entity);
        // Updates an existing entity, unlike createClassificationEntity; it requires a non-null
        // entity and passes the caller's credentials.
        classificationManager.updateEntity(entity, getContext().getUserCredentials());
    }

    @Override
    public AuthorizedEntity<ClassificationEntity> getClassificationAuthorizedEntity(String name) {
        Preconditions.checkNotNull(name);
        // Requires a name, then returns the manager's AuthorizedEntity result for it under the
        // caller's credentials.
        return classificationManager.getClassificationAuthorizedEntity(name, getContext().getUserCredentials());
    }

    @Override
    public Set<AuthorizedEntity<ClassificationEntity>> getClassificationAuthorizedEntities(Tag tag, Set<String> names) {
        // This is the set form of the lookup above, with the tag and names left unchecked, as in
        // getClassificationEntities.
        return classificationManager.getClassificationAuthorizedEntities(tag, names, getContext().getUserCredentials());
    }
}
