/*
 * Declares the classification part of the data-controller API: Classification reads by header or
 * by name and date, optionally with an asset set, name, date and header listings, saves with
 * optional access models, the bucketized, combined and builder inputs, entity creation and update,
 * and access and visibility queries. None of its methods declares a checked exception, so
 * implementations must signal failures with unchecked ones.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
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

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public interface IDataControllerClassification extends IDataControllerContextAware {

    Classification getClassification(Classification entityHeader);

    Classification getClassification(Classification entityHeader, Set<Asset> restrictSet);

    /**
     * getClassification(null, null) does not compile, because null fits this overload and the
     * header-plus-asset-set one alike.
     */
    Classification getClassification(String name, LocalDate date);

    Classification getClassification(String name, LocalDate date, Set<Asset> restrictSet);

    SortedSet<LocalDate> getClassificationDates(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<Classification> getClassificationHeaders(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<Classification> getClassificationHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getClassificationNames();

    SortedSet<String> getActiveClassificationNames(LocalDate startDate, LocalDate endDate);

    SortedSet<String> getClassificationNamesForTag(Tag tag);

    SortedSet<String> getActiveClassificationNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    Set<Tag> getTagsForClassificationName(String name);

    /**
     * Each of the three input kinds, BucketizedClassificationInput, CombinedClassificationInput
     * and ClassificationBuilderInput, has a getter by name and a matching save method.
     */
    BucketizedClassificationInput getBucketizedClassificationInput(String name);

    CombinedClassificationInput getCombinedClassificationInput(String name);

    ClassificationBuilderInput getClassificationBuilderInput(String name);

    void saveClassification(Classification entity);

    void saveClassificationSet(Set<? extends Classification> entities);

    void saveBucketizedClassificationInput(BucketizedClassificationInput bucketizedClassificationInput);

    void saveCombinedClassificationInput(CombinedClassificationInput combinedClassificationInput);

    void saveClassificationBuilderInput(ClassificationBuilderInput classificationBuilderInput);

    void deleteClassification(String name, LocalDate date);

    void deleteClassification(String name);

    void renameClassification(String oldName, String newName);

    void createClassificationEntity(ClassificationEntity classificationEntity);

    /**
     * createClassificationEntity(entity, null) does not compile, since null fits both this
     * EncryptionType overload and the AccessModel one below; cast the null to choose.
     */
    void createClassificationEntity(ClassificationEntity classificationEntity, EncryptionType encryptionType);

    AccessModel getClassificationAccessModel(String classificationName);

    /**
     * Takes a Map so each classification carries its own AccessModel; with
     * saveClassificationSet(Set) beside it, a lone null argument is ambiguous.
     */
    void saveClassificationSet(Map<? extends Classification, AccessModel> classifications);

    /**
     * Returns boxed Boolean, as do userCanWriteClassification, classificationExists and
     * userCanReadClassification, so unboxing a null result throws NullPointerException;
     * classificationSchemeExists and attributeExists return primitive boolean instead.
     */
    Boolean userCanWriteClassificationAccessModel(String name);

    void saveClassification(Classification classification, AccessModel accessModel);

    void createClassificationEntity(ClassificationEntity entity, AccessModel accessModel);

    void saveClassificationAccessModel(String classificationName, AccessModel accessModel);

    SortedSet<String> getClassificationsVisibleToUser(String userName);

    SortedSet<String> getClassificationsVisibleToGroup(String groupName);

    SortedSet<String> getClassificationNamesByTagAndGroup(String groupName, Tag tag);

    Map<String, AccessModel> getAccessModelForAllClassifications();

    Set<String> getClassificationNamesByTagAndOwner(Tag tag, String ownerUsername);

    Boolean userCanWriteClassification(String classificationName);

    Boolean classificationExists(String name);

    Boolean userCanReadClassification(String classif);

    SortedSet<LocalDate> getClassificationDateRange(String name, LocalDate minDate, LocalDate maxDate);

    ClassificationEntity getClassificationEntity(String name);

    /**
     * Unlike the attribute family, entity listing here has only this tag-and-names overload, with
     * no form taking fewer filters.
     */
    Set<ClassificationEntity> getClassificationEntities(Tag tag, Set<String> names);

    Set<ClassificationViewSummary> getClassificationViewSummaries();

    /**
     * Takes a date range as well as a Tag, the only entity query in this interface that does.
     */
    Set<ClassificationEntity> getActiveClassificationEntities(Tag tag, LocalDate startDate, LocalDate endDate);

    void updateClassificationEntity(ClassificationEntity entity);

    AuthorizedEntity<ClassificationEntity> getClassificationAuthorizedEntity(String name);

    /**
     * Only the tag-and-names form of the authorized-entity set query exists here, matching
     * getClassificationEntities.
     */
    Set<AuthorizedEntity<ClassificationEntity>> getClassificationAuthorizedEntities(Tag tag, Set<String> names);
}
