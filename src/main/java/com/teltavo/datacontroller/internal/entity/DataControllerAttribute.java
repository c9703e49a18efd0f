/*
 * Serves attribute requests: reading attributes, headers, names, dates, assets, encryption types,
 * access models and aliases, and creating, saving, appending and deleting attributes. Each public
 * method checks its arguments with Guava Preconditions and forwards the call to one of three
 * injected managers. Nearly every call also passes the current user's credentials, taken from
 * getContext(). Overloads with fewer parameters delegate to fuller ones, passing null or an empty
 * set for what they omit. Three methods combine two manager calls under one credentials object:
 * creating an entity with an access model, saving a map of attributes with their access models,
 * and listing access models for all names.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.manager.AccessModelManager;
import com.teltavo.datacontroller.internal.manager.AttributeManager;
import com.teltavo.datacontroller.internal.manager.DataColumnAliasManager;
import com.teltavo.datacontroller.internal.manager.column.DataColumnAlias;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerAttribute;
import com.teltavo.idatacontroller.internal.AbstractDataController;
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
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Multimap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

@Transactional
public class DataControllerAttribute extends AbstractDataController implements IDataControllerAttribute {

    /**
     * Handles almost every attribute read and write in this class. Because it is field-injected,
     * it is only set when the injector builds the instance, not when the class is constructed with
     * new.
     */
    @Inject
    private AttributeManager          attributeManager;

    /**
     * Stores and reads per-attribute access models and answers whether the user may edit one
     * directly. It works alongside attributeManager in the combined create and save paths.
     */
    @Inject
    private AccessModelManager        accessModelManager;

    /**
     * Reads and records aliases that link an attribute name and date to another name and date.
     */
    @Inject
    private DataColumnAliasManager    aliasManager;

    @Override
    public Attribute<?> getAttribute(Attribute<?> entityHeader) {
        // Delegates with a null asset restriction, so the manager decides how a missing
        // restriction is handled.
        return getAttribute(entityHeader, null);
    }

    @Override
    public Attribute<?> getAttribute(Attribute<?> entityHeader, Set<Asset> restrictSet) {
        // A null header fails here with a NullPointerException carrying the message "attribute
        // header", before the context is consulted.
        Preconditions.checkNotNull(entityHeader, "attribute header");
        return attributeManager.getFromHeader(entityHeader, restrictSet, getContext().getUserCredentials());
    }

    @Override
    public Attribute<?> getAttribute(String name, LocalDate date) {
        return getAttribute(name, date, null);
    }

    @Override
    public Attribute<?> getAttribute(String name, LocalDate date, @Nullable Set<Asset> restrictSet) {
        // Both name and date are required here, unlike the set form of getAttributes, where the
        // names set may be null.
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(date, "date");
        return attributeManager.getAttribute(name, date, restrictSet, getContext().getUserCredentials());
    }

    @Override
    public Set<Attribute<?>> getAttributes(@Nullable Set<String> names, LocalDate date) {
        return getAttributes(names, date, null);
    }

    @Override
    public Set<Attribute<?>> getAttributes(@Nullable Set<String> names, LocalDate date, @Nullable Set<Asset> restrictSet) {
        // Only the date is checked. The names and restrictSet arguments may be null and are
        // forwarded unchanged.
        Preconditions.checkNotNull(date, "date");
        return attributeManager.getSet(names, date, restrictSet, getContext().getUserCredentials());
    }

    @Override
    public Set<Attribute<?>> getAttributes(String name, LocalDate startDate, LocalDate endDate, @Nullable Set<Asset> restrictSet) {
        // checkArgument throws IllegalArgumentException for a null name, where the checkNotNull
        // calls elsewhere throw NullPointerException. startDate and endDate are not checked.
        Preconditions.checkArgument(name != null, "Attribute name can not be null");
        return attributeManager.getSet(name, startDate, endDate, restrictSet, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<LocalDate> getAttributeDates(@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        // All three filters are nullable and go to the manager as given. The result comes back as
        // a sorted set.
        return attributeManager.getDatesPresent(name, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<Attribute<?>> getAttributeHeaders(@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        return attributeManager.getHeaders(name, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<Attribute<?>> getAttributeHeadersForTag(Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        Preconditions.checkNotNull(tag, "tag");
        return attributeManager.getHeadersForTag(tag, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getAttributeNames() {
        // The same manager call is reused by getAccessModelForAllAttributes to choose which names
        // to look up.
        return attributeManager.getNames(getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getActiveAttributeNames(LocalDate startDate, LocalDate endDate) {
        // Neither date is null-checked; both are forwarded as given.
        return attributeManager.getActiveNames(startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getAttributeNamesForTag(Tag tag) {
        Preconditions.checkNotNull(tag, "tag");
        return attributeManager.getNamesForTag(tag, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getActiveAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
        Preconditions.checkNotNull(tag, "tag");
        return attributeManager.getActiveNamesForTag(tag, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getAttributeNamesForUnitType(UnitType unitType) {
        // This check has no message, so a null unit type fails with a bare NullPointerException.
        Preconditions.checkNotNull(unitType);
        return attributeManager.getNamesForUnitType(unitType, getContext().getUserCredentials());
    }

    @Override
    public Set<Tag> getTagsForAttributeName(String name) {
        Preconditions.checkNotNull(name);
        return attributeManager.getTagsForName(name, getContext().getUserCredentials());
    }

    @Override
    public Map<String, EncryptionType> areAttributesEncrypted(Set<String> attributeNames) {
        Preconditions.checkNotNull(attributeNames);
        // This is the batch form of isAttributeEncrypted, answering for the whole set of names in
        // one manager call.
        return attributeManager.areEncrypted(attributeNames, getContext().getUserCredentials());
    }

    @Override
    public EncryptionType isAttributeEncrypted(String attributeName) {
        Preconditions.checkNotNull(attributeName);
        return attributeManager.isEncrypted(attributeName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<Asset> getAttributeAssets(String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        Preconditions.checkNotNull(name);
        return attributeManager.getAssets(name, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public void createAttributeEntity(AttributeEntity attributeEntity) {
        Preconditions.checkNotNull(attributeEntity);
        // The entity is stored as given, including its own encryption type. The three-argument
        // createAttributeEntity instead stores a copy with a chosen encryption.
        attributeManager.createEntity(attributeEntity, getContext().getUserCredentials());
    }

    @Override
    public void saveAttribute(Attribute<?> entity, EncryptionType encryption) {
        Preconditions.checkNotNull(entity);
        Preconditions.checkNotNull(encryption);
        // The two saveAttribute overloads that take an EncryptionType require it to be non-null.
        // The plain overload passes no encryption to the manager.
        attributeManager.save(entity, getContext().getUserCredentials(), encryption);
    }

    @Override
    public void saveAttribute(Attribute<?> entity, boolean updateOnly, EncryptionType encryption) {
        Preconditions.checkNotNull(entity);
        Preconditions.checkNotNull(encryption);
        // updateOnly is forwarded unchanged; this class gives it no meaning of its own.
        attributeManager.save(entity, updateOnly, getContext().getUserCredentials(), encryption);
    }

    @Override
    public void saveAttribute(Attribute<?> entity) {
        Preconditions.checkNotNull(entity);
        attributeManager.save(entity, getContext().getUserCredentials());
    }

    @Override
    public void saveAttributeWithMarketAssetAliveCheck(Attribute<?> entity) {
        Preconditions.checkArgument(entity != null, "Attribute cannot be null");
        // This works like saveAttribute but calls the manager's market-asset-alive variant. A null
        // entity raises IllegalArgumentException rather than NullPointerException.
        attributeManager.saveWithMarketAssetAliveCheck(entity, getContext().getUserCredentials());
    }

    @Override
    public void appendAssetToAttribute(Attribute<?> entity) {
        Preconditions.checkArgument(entity != null, "Attribute cannot be null");
        // Appends through the manager rather than saving; the non-null rule is the same as in the
        // save methods.
        attributeManager.append(entity, getContext().getUserCredentials());
    }

    @Override
    public void appendAssetToAttributeWithMarketAssetAliveCheck(Attribute<?> entity) {
        Preconditions.checkArgument(entity != null, "Attribute cannot be null");
        attributeManager.appendWithMarketAssetAliveCheck(entity, getContext().getUserCredentials());
    }

    @Override
    public void saveAttributeSet(Set<? extends Attribute<?>> entities, EncryptionType encryption) {
        Preconditions.checkNotNull(entities);
        Preconditions.checkNotNull(encryption);
        // A new empty set is passed as the sparse-attribute names, so this overload lists no names
        // as sparse. Each call builds its own set.
        attributeManager.saveSet(entities, getContext().getUserCredentials(), encryption, new HashSet<String>());
    }

    @Override
    public void saveAttributeSet(Set<? extends Attribute<?>> entities, Set<String> sparseAttributes) {
        Preconditions.checkNotNull(entities);
        // The caller's sparse-attribute names are forwarded, and no encryption argument is passed.
        attributeManager.saveSet(entities, getContext().getUserCredentials(), sparseAttributes);
    }

    @Override
    public void saveAttributeSet(Set<? extends Attribute<?>> entities, EncryptionType encryption, Set<String> sparseAttributes) {
        Preconditions.checkNotNull(entities);
        // Only entities is checked here; encryption and sparseAttributes go to the manager as
        // given.
        attributeManager.saveSet(entities, getContext().getUserCredentials(), encryption, sparseAttributes);
    }

    @Override
    public void saveAttributeSet(Set<? extends Attribute<?>> entities) {
        Preconditions.checkNotNull(entities);
        // As with the encrypted overload, an empty, freshly built set is passed as the
        // sparse-attribute names.
        attributeManager.saveSet(entities, getContext().getUserCredentials(), new HashSet<String>());
    }

    @Override
    public void saveAttributeSetWithMarketAssetAliveCheck(Set<? extends Attribute<?>> entities) {
        Preconditions.checkArgument(entities != null, "Attribute set cannot be null");
        // This is the set version of the market-asset-alive save, with no names listed as sparse.
        attributeManager.saveSetWithMarketAssetAliveCheck(entities, getContext().getUserCredentials(), new HashSet<String>());
    }

    @Override
    public void deleteAttribute(String name, LocalDate date) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(date);
        // Deletes the attribute for one date. The single-argument deleteAttribute calls the same
        // manager method with a null date.
        attributeManager.delete(name, date, getContext().getUserCredentials());
    }

    @Override
    public void deleteAttribute(String name) {
        Preconditions.checkNotNull(name);
        // Uses the same manager delete as the dated form, with null in place of the date.
        attributeManager.delete(name, null, getContext().getUserCredentials());
    }

    @Override
    public void renameAttribute(String oldName, String newName) {
        Preconditions.checkNotNull(oldName);
        Preconditions.checkNotNull(newName);
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void createAttributeEntity(AttributeEntity attributeEntity, AccessModel accessModel) {
        Preconditions.checkNotNull(attributeEntity);
        Preconditions.checkNotNull(accessModel);
        // The two-argument form keeps the entity's own encryption.
        createAttributeEntity(attributeEntity, accessModel, attributeEntity.getEncryptionType());
    }

    @Override
    public AttributeEntity getAttributeEntity(String name) {
        Preconditions.checkNotNull(name, "Attribute name cannot be null");
        // The lookup is scoped by the caller's credentials, like the other entity reads.
        return attributeManager.getAttributeEntity(name, getContext().getUserCredentials());
    }

    @Override
    public Set<AttributeEntity> getAttributeEntities() {
        return attributeManager.getAttributeEntities(getContext().getUserCredentials());
    }

    @Override
    public Set<AttributeViewSummary> getAttributeViewSummaries() {
        return attributeManager.getAttributeViewSummaries(getContext().getUserCredentials());
    }

    @Override
    public Multimap<String, AttributeEntity> getAttributeEntitiesByOwner() {
        return attributeManager.getAttributeEntitiesByOwner(getContext().getUserCredentials());
    }

    @Override
    public Multimap<String, AttributeEntity> getAttributeEntitiesByGroup() {
        return attributeManager.getAttributeEntitiesByGroup(getContext().getUserCredentials());
    }

    @Override
    public Set<AttributeEntity> getAttributeEntities(Tag tag) {
        return attributeManager.getAttributeEntities(tag, getContext().getUserCredentials());
    }

    @Override
    public Set<AttributeEntity> getAttributeEntities(Set<String> names) {
        // Passes a null tag to the two-argument form, so the names are the only filter supplied.
        return getAttributeEntities(null, names);
    }

    @Override
    public Set<AttributeEntity> getAttributeEntities(Tag tag, Set<String> names) {
        return attributeManager.getAttributeEntities(tag, names, getContext().getUserCredentials());
    }

    /**
     * The entity is created first, with the given encryption, and its access model is then stored
     * under the entity's name.
     * Both use the same credentials, fetched once.
     */
    @Override
    public void createAttributeEntity(AttributeEntity attributeEntity, AccessModel accessModel, EncryptionType encryptionType) {
        Preconditions.checkNotNull(attributeEntity);
        Preconditions.checkNotNull(accessModel);
        Preconditions.checkNotNull(encryptionType);

        IUserCredentials credentials = getContext().getUserCredentials();

        // A new entity is built from the given one's name, description, unit type and tags, with
        // encryptionType replacing its own encryption. The caller's object is not changed by this
        // step.
        attributeManager.createEntity(new AttributeEntity(attributeEntity.getName(), attributeEntity.getDescription(),
                attributeEntity.getUnitType(), attributeEntity.getTags(), encryptionType), credentials);
        // The access model is keyed by the name taken from the caller's entity, which is the same
        // name given to the created copy.
        accessModelManager.saveAttributeAccessModel(attributeEntity.getName(), accessModel, credentials);
    }

    @Override
    public void saveAttributeSet(Map<? extends Attribute<?>, AccessModel> entities) {
        Preconditions.checkNotNull(entities);

        IUserCredentials credentials = getContext().getUserCredentials();

        // The map's keys are the attributes to save. The whole map, keys and access-model values
        // together, goes to the access model manager below.
        Set<? extends Attribute<?>> attributes = entities.keySet();
        // Edit rights are checked for every attribute before anything is written. If one check
        // fails, this method saves neither the attributes nor any access model.
        validateCanEditAccessModels(credentials, attributes);
        // Attributes are saved before their access models, with an empty set of sparse-attribute
        // names.
        attributeManager.saveSet(attributes, credentials, new HashSet<String>());
        accessModelManager.saveAttributeAccessModel(entities, credentials);
    }

    /**
     * Walks the attributes in the set's iteration order. It throws PermissionViolationException,
     * with the CHANGE_ACCESS_MODEL action, the username and the attribute name, for the first
     * attribute whose access model the user cannot edit directly. It returns normally otherwise,
     * including for an empty set.
     */
    private void validateCanEditAccessModels(IUserCredentials credentials, Set<? extends Attribute<?>> attributes) {
        for (Attribute<?> attribute : attributes) {
            Boolean canEditAccessModel = accessModelManager.userCanEditAttributeAccessModelDirectly(attribute.getName(), credentials);
            if (!canEditAccessModel) {
                throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.CHANGE_ACCESS_MODEL, attribute.getName());
            }
        }
    }

    @Override
    public void saveAttributeAccessModel(String attributeName, AccessModel accessModel) {
        Preconditions.checkNotNull(attributeName);
        Preconditions.checkNotNull(accessModel);
        // Saves one attribute's access model directly; this path runs no
        // validateCanEditAccessModels check.
        accessModelManager.saveAttributeAccessModel(attributeName, accessModel, getContext().getUserCredentials());
    }

    @Override
    public AccessModel getAttributeAccessModel(String attributeName) {
        Preconditions.checkNotNull(attributeName);
        return accessModelManager.getAttributeAccessModel(attributeName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getAttributesVisibleToUser(String userName) {
        Preconditions.checkNotNull(userName);
        // userName is only the subject of the query. The caller's own credentials are what reach
        // the manager alongside it.
        return attributeManager.getNamesVisibleToUser(userName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getAttributesVisibleToGroup(String groupName) {
        Preconditions.checkNotNull(groupName);
        return attributeManager.getNamesVisibleToGroup(groupName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getAttributeNamesByTagAndGroup(String groupName, Tag tag) {
        // Rejects both null and empty group names with IllegalArgumentException. The tag is not
        // checked.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
        return attributeManager.getNamesByTagAndGroup(groupName, tag, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getAttributeNamesByUnitTypeAndGroup(String groupName, UnitType unitType) {
        // This follows the same group-name rule as the tag variant; unitType is not checked.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
        return attributeManager.getNamesByUnitTypeAndGroup(groupName, unitType, getContext().getUserCredentials());
    }

    @Override
    public Map<String, AccessModel> getAccessModelForAllAttributes() {
        // One credentials object serves both calls, so access models are requested for exactly the
        // names the attribute manager returned for this caller.
        IUserCredentials credentials = getContext().getUserCredentials();
        SortedSet<String> names = attributeManager.getNames(credentials);
        return accessModelManager.getAllAttributesWithAccessModels(names, credentials);
    }

    @Override
    public Set<String> getAttributeNamesByTagAndOwner(Tag tag, String ownerUsername) {
        // No arguments are checked; the tag and owner name go to the manager as given.
        return attributeManager.getNamesByTagAndOwner(tag, ownerUsername, getContext().getUserCredentials());
    }

    @Override
    public Set<String> getAttributeNamesByUnitTypeAndOwner(UnitType type, String ownerUsername) {
        return attributeManager.getNamesByUnitTypeAndOwner(type, ownerUsername, getContext().getUserCredentials());
    }

    @Override
    public Boolean userCanWriteAttributeAccessModel(String name) {
        // This is the same manager check that validateCanEditAccessModels applies per attribute.
        // The name is not null-checked here, unlike in userCanWriteAttribute.
        return accessModelManager.userCanEditAttributeAccessModelDirectly(name, getContext().getUserCredentials());
    }

    @Override
    public Boolean userCanWriteAttribute(String name) {
        Preconditions.checkNotNull(name);
        return attributeManager.canWrite(name, getContext().getUserCredentials());
    }

    @Override
    public boolean attributeExists(String name) {
        Preconditions.checkNotNull(name);
        // Asks the manager by name alone; no credentials are passed to exists.
        return attributeManager.exists(name);
    }

    @Override
    public boolean userCanReadAttribute(String attributeName) {
        Preconditions.checkNotNull(attributeName);
        // Read permission is resolved by the manager from the attribute name and the caller's
        // credentials.
        return attributeManager.canRead(attributeName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<LocalDate> getAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate) {
        Preconditions.checkArgument(name != null, "Attribute name cannot be null.");
        // A null name is rejected with IllegalArgumentException; the bounding dates are forwarded
        // unchecked.
        return attributeManager.getAttributeDateRange(name, minDate, maxDate, getContext().getUserCredentials());
    }

    @Override
    public void updateAttributeEntity(AttributeEntity attributeEntity) {
        Preconditions.checkNotNull(attributeEntity);
        // Updates an existing entity, whereas createAttributeEntity adds a new one.
        attributeManager.updateEntity(attributeEntity, getContext().getUserCredentials());
    }

    @Override
    public Pair<String, LocalDate> getAttributeAlias(String attName, LocalDate date) {
        Preconditions.checkNotNull(attName);
        Preconditions.checkNotNull(date);
        // The manager can return null here, and that case is returned to the caller as null rather
        // than as a pair.
        DataColumnAlias aliasColumn = aliasManager.getAliasColumn(attName, date, getContext().getUserCredentials());
        // The pair is built from the alias column's display name and its date. For example, a
        // column displayed as Price with date d gives the pair (Price, d).
        return aliasColumn == null ? null : Pair.of(aliasColumn.getDataColumnDTO().getColumnDisplayName(), aliasColumn.getDate());
    }

    @Override
    public void saveAttributeAlias(String attName, LocalDate date, String aliasAttName, LocalDate aliasDate) {
        Preconditions.checkNotNull(attName);
        Preconditions.checkNotNull(date);
        Preconditions.checkNotNull(aliasAttName);
        Preconditions.checkNotNull(aliasDate);
        // The manager's argument order differs from this method's signature: it takes both names
        // first, then both dates.
        aliasManager.saveAlias(attName, aliasAttName, date, aliasDate, getContext().getUserCredentials());
    }

    @Override
    public AuthorizedEntity<AttributeEntity> getAttributeAuthorizedEntity(String name) {
        Preconditions.checkNotNull(name, "Attribute name cannot be null");
        return attributeManager.getAttributeAuthorizedEntity(name, getContext().getUserCredentials());
    }

    @Override
    public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities() {
        return attributeManager.getAttributeAuthorizedEntities(getContext().getUserCredentials());
    }

    @Override
    public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag) {
        return attributeManager.getAttributeAuthorizedEntities(tag, getContext().getUserCredentials());
    }

    @Override
    public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Set<String> names) {
        // Passes a null tag to the two-argument form, leaving the names as the only filter
        // supplied.
        return getAttributeAuthorizedEntities(null, names);
    }

    @Override
    public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag, Set<String> names) {
        return attributeManager.getAttributeAuthorizedEntities(tag, names, getContext().getUserCredentials());
    }

    @Override
    public TimeSeries getTimeSeries(String attributeName, String symbol, LocalDate startDate, LocalDate endDate) {
        // No argument checks are made; the attribute name, symbol and both dates are forwarded as
        // given.
        return attributeManager.getTimeSeries(attributeName, symbol, startDate, endDate, getContext().getUserCredentials());
    }

}
