/*
 * Declares the attribute part of the data-controller API: reading Attribute objects by header or
 * by name and date, optionally with an asset set, listing names, dates, headers and assets, saving
 * with optional encryption, sparse-name sets or access models, and handling attribute entities,
 * access and visibility queries, aliases and time series. None of its methods declares a checked
 * exception, so implementations must report failures with unchecked ones.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.attribute.TimeSeries;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.AttributeViewSummary;
import com.google.common.collect.Multimap;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

public interface IDataControllerAttribute extends IDataControllerContextAware {

    Attribute<?> getAttribute(Attribute<?> entityHeader);

    Attribute<?> getAttribute(Attribute<?> entityHeader, Set<Asset> restrictSet);

    /**
     * getAttribute(null, null) does not compile, because null fits both this overload and the one
     * taking a header and an asset set.
     */
    Attribute<?> getAttribute(String name, LocalDate date);

    Attribute<?> getAttribute(String name, LocalDate date, Set<Asset> restrictSet);

    /**
     * Adding another getAttributes that takes a Set and a LocalDate would clash after type
     * erasure, whatever the set's element type.
     */
    Set<Attribute<?>> getAttributes(Set<String> names, LocalDate date);

    Set<Attribute<?>> getAttributes(Set<String> names, LocalDate date, Set<Asset> restrictSet);

    Set<Attribute<?>> getAttributes(String name, LocalDate startDate, LocalDate endDate, Set<Asset> restrictSet);

    SortedSet<LocalDate> getAttributeDates(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<Attribute<?>> getAttributeHeaders(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<Attribute<?>> getAttributeHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getAttributeNames();

    SortedSet<String> getActiveAttributeNames(LocalDate startDate, LocalDate endDate);

    SortedSet<String> getAttributeNamesForTag(Tag tag);

    SortedSet<String> getActiveAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getAttributeNamesForUnitType(UnitType unitType);

    Set<Tag> getTagsForAttributeName(String name);

    /**
     * Pairs with isAttributeEncrypted, which returns a single EncryptionType for one name; here
     * the values come keyed by attribute name.
     */
    Map<String, EncryptionType> areAttributesEncrypted(Set<String> attributeNames);

    EncryptionType isAttributeEncrypted(String attributeName);

    SortedSet<Asset> getAttributeAssets(String name, LocalDate startDate, LocalDate endDate);

    void createAttributeEntity(AttributeEntity attributeEntity);

    /**
     * Of the three saveAttribute overloads, two take an EncryptionType; the next one adds a
     * primitive updateOnly flag, which therefore cannot be null.
     */
    void saveAttribute(Attribute<?> entity, EncryptionType encryption);

    void saveAttribute(Attribute<?> entity, boolean updateOnly, EncryptionType encryption);

    void saveAttribute(Attribute<?> entity);

    void saveAttributeWithMarketAssetAliveCheck(Attribute<?> entity);

    void appendAssetToAttribute(Attribute<?> entity);

    void appendAssetToAttributeWithMarketAssetAliveCheck(Attribute<?> entity);

    /**
     * saveAttributeSet(set, null) does not compile, since null fits both the EncryptionType here
     * and the Set<String> of the next overload; cast the null to pick one.
     */
    void saveAttributeSet(Set<? extends Attribute<?>> entities, EncryptionType encryption);

    void saveAttributeSet(Set<? extends Attribute<?>> entities, Set<String> sparseAttributes);

    void saveAttributeSet(Set<? extends Attribute<?>> entities, EncryptionType encryption, Set<String> sparseAttributes);

    void saveAttributeSet(Set<? extends Attribute<?>> entities);

    void saveAttributeSetWithMarketAssetAliveCheck(Set<? extends Attribute<?>> entities);

    void deleteAttribute(String name, LocalDate date);

    void deleteAttribute(String name);

    void renameAttribute(String oldName, String newName);

    /**
     * createAttributeEntity exists with one, two and three arguments; this is the only
     * two-argument form, so a null second argument resolves here without a cast.
     */
    void createAttributeEntity(AttributeEntity attributeEntity, AccessModel accessModel);

    AttributeEntity getAttributeEntity(String name);

    Set<AttributeEntity> getAttributeEntities();

    Set<AttributeViewSummary> getAttributeViewSummaries();

    /**
     * A Guava Multimap lets one owner name map to many AttributeEntity values, and get on an
     * absent key returns an empty collection rather than null.
     */
    Multimap<String, AttributeEntity> getAttributeEntitiesByOwner();

    Multimap<String, AttributeEntity> getAttributeEntitiesByGroup();

    /**
     * getAttributeEntities(null) does not compile, because null fits both the Tag and the
     * Set<String> overloads.
     */
    Set<AttributeEntity> getAttributeEntities(Tag tag);

    Set<AttributeEntity> getAttributeEntities(Set<String> names);

    Set<AttributeEntity> getAttributeEntities(Tag tag, Set<String> names);

    void createAttributeEntity(AttributeEntity attributeEntity, AccessModel accessModel, EncryptionType encryptionType);

    /**
     * Unlike the other saveAttributeSet overloads this takes a Map, so each attribute carries its
     * own AccessModel as its value.
     */
    void saveAttributeSet(Map<? extends Attribute<?>, AccessModel> entities);

    void saveAttributeAccessModel(String attributeName, AccessModel accessModel);

    AccessModel getAttributeAccessModel(String attributeName);

    SortedSet<String> getAttributesVisibleToUser(String userName);

    SortedSet<String> getAttributesVisibleToGroup(String groupName);

    SortedSet<String> getAttributeNamesByTagAndGroup(String groupName, Tag tag);

    SortedSet<String> getAttributeNamesByUnitTypeAndGroup(String groupName, UnitType unitType);

    Map<String, AccessModel> getAccessModelForAllAttributes();

    Set<String> getAttributeNamesByTagAndOwner(Tag tag, String ownerUsername);

    Set<String> getAttributeNamesByUnitTypeAndOwner(UnitType type, String ownerUsername);

    /**
     * Boolean is boxed here, unlike attributeExists and userCanReadAttribute; unboxing a null
     * result into boolean throws NullPointerException.
     */
    Boolean userCanWriteAttributeAccessModel(String name);

    Boolean userCanWriteAttribute(String name);

    boolean attributeExists(String name);

    boolean userCanReadAttribute(String attributeName);

    SortedSet<LocalDate> getAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate);

    void updateAttributeEntity(AttributeEntity attributeEntity);

    /**
     * The returned Pair has the same shape, a name then a date, as the last two arguments of
     * saveAttributeAlias.
     */
    Pair<String, LocalDate> getAttributeAlias(String attName, LocalDate date);

    void saveAttributeAlias(String attName, LocalDate date, String aliasAttName, LocalDate aliasDate);

    AuthorizedEntity<AttributeEntity> getAttributeAuthorizedEntity(String name);

    Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities();

    Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag);

    Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Set<String> names);

    Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag, Set<String> names);

    TimeSeries getTimeSeries(String attributeName, String symbol, LocalDate startDate, LocalDate endDate);
}
