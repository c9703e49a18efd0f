/*
 * Declares the classification-scheme part of the data-controller API: ClassificationScheme reads
 * by header or by name and date, name, date and header listings, saves with optional access
 * models, renames, deletes, entity and access queries, and a merged scheme over a date range.
 * Unlike the attribute and classification families it has no read overload taking an asset set.
 * None of its methods declares a checked exception.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.view.ClassificationSchemeViewSummary;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public interface IDataControllerClassificationScheme extends IDataControllerContextAware {

    ClassificationScheme getClassificationScheme(ClassificationScheme classificationSchemeHeader);

    ClassificationScheme getClassificationScheme(String name, LocalDate date);

    SortedSet<LocalDate> getClassificationSchemeDates(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<ClassificationScheme> getClassificationSchemeHeaders(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<ClassificationScheme> getClassificationSchemeHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getClassificationSchemeNames();

    SortedSet<String> getClassificationSchemeNamesForTag(Tag tag);

    Set<Tag> getTagsForClassificationSchemeName(String name);

    void saveClassificationScheme(ClassificationScheme entity);

    void saveClassificationSchemeSet(Set<? extends ClassificationScheme> entities);

    void deleteClassificationScheme(String name, LocalDate date);

    void deleteClassificationScheme(String name);

    void renameClassificationScheme(String oldName, String newName);

    /**
     * Returns primitive boolean, whereas classificationExists in the classification family returns
     * Boolean.
     */
    boolean classificationSchemeExists(String name);

    /**
     * saveClassificationSchemeSet(null) does not compile, because null fits both this Map overload
     * and the Set one above.
     */
    void saveClassificationSchemeSet(Map<? extends ClassificationScheme, AccessModel> schemes);

    AccessModel getClassificationSchemeAccessModel(String schemeName);

    /**
     * Boxed Boolean, as is userCanWriteClassificationScheme, while userCanReadScheme is primitive;
     * unboxing a null Boolean throws NullPointerException.
     */
    Boolean userCanWriteClassificationSchemeAccessModel(String name);

    void saveClassificationScheme(ClassificationScheme scheme, AccessModel accessModel);

    /**
     * createClassificationSchemeEntity has a plain and an AccessModel form but, unlike the
     * classification family, none taking an EncryptionType.
     */
    void createClassificationSchemeEntity(ClassificationSchemeEntity entity);

    void createClassificationSchemeEntity(ClassificationSchemeEntity entity, AccessModel accessModel);

    void saveClassificationSchemeAccessModel(String name, AccessModel accessModel);

    SortedSet<String> getClassificationSchemesVisibleToUser(String userName);

    SortedSet<String> getClassificationSchemesVisibleToGroup(String groupName);

    SortedSet<String> getClassificationSchemeNamesByTagAndGroup(String groupName, Tag tag);

    Map<String, AccessModel> getAccessModelForAllClassificationSchemes();

    Set<String> getClassificationSchemeNamesByTagAndOwner(Tag tag, String ownerUsername);

    boolean userCanReadScheme(String schemeName);

    Boolean userCanWriteClassificationScheme(String name);

    /**
     * Takes minDate and maxDate where getClassificationSchemeDates takes startDate and endDate;
     * both return a SortedSet of LocalDate.
     */
    SortedSet<LocalDate> getClassificationSchemeDateRange(String name, LocalDate minDate, LocalDate maxDate);

    ClassificationSchemeEntity getClassificationSchemeEntity(String name);

    Set<ClassificationSchemeEntity> getClassificationSchemeEntities();

    Set<ClassificationSchemeViewSummary> getClassificationSchemeViewSummaries();

    /**
     * getClassificationSchemeEntities(null) does not compile, because null fits both this
     * Set<String> overload and the Tag one below.
     */
    Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Set<String> names);

    Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Tag tag);

    Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Tag tag, Set<String> names);

    void updateClassificationSchemeEntity(ClassificationSchemeEntity entity);

    SortedSet<String> getActiveClassificationSchemeNames(LocalDate startDate, LocalDate endDate);

    SortedSet<String> getActiveClassificationSchemeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    AuthorizedEntity<ClassificationSchemeEntity> getClassificationSchemeAuthorizedEntity(String name);

    Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities();

    /**
     * The same clash applies here: a lone null argument fits both the names and the Tag overloads,
     * so it must be cast.
     */
    Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Set<String> names);

    Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag);

    Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag, Set<String> names);

    /**
     * The only method here that returns a single ClassificationScheme for a date range rather than
     * for one date or one header.
     */
    ClassificationScheme getMergedClassificationScheme(String name, LocalDate startDate, LocalDate endDate);
}
