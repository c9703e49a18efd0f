/*
 * Decorates an IDataControllerAttribute so that attribute reads by header, by name and date, and
 * by a set of names and date go through an IModelObjectCache, while the other calls are forwarded
 * unchanged to the wrapped controller. Each cached read hands the cache a key (or the names and
 * date), a closure that loads the value from the wrapped controller on a miss, a closure that
 * loads the attribute's AuthorizedEntity, and the current user credentials. The credentials are
 * read from the wrapped controller's context on every cached call, so that context must be set
 * before any cached read. Writes, deletes, renames and metadata queries go straight to the wrapped
 * controller and leave the cache untouched here.
 */
package com.teltavo.datacontroller.internal.cache.datacontroller;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveSetClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveSetWithRestrictSetClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveWithRestrictSetClosure;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerAttribute;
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
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

public class CachingDataControllerAttribute implements IDataControllerAttribute {

    /**
     * Cache consulted by the read methods; this class only reads through it and never updates or
     * evicts entries itself.
     */
    private final IModelObjectCache cache;
    /**
     * Wrapped controller: it supplies values on cache misses, receives every forwarded call, and
     * holds the context used for credentials.
     */
    private final IDataControllerAttribute dc;

    /**
     * Both collaborators are stored as given, with no null checks.
     */
    public CachingDataControllerAttribute(IDataControllerAttribute dc, IModelObjectCache cache) {
        this.dc = dc;
        this.cache = cache;
    }

    /**
     * The context lives only in the wrapped controller, so a new context is seen by getCredentials
     * on the next cached read.
     */
    @Override
    public void setContext(IDataControllerContext context) {
        dc.setContext(context);
    }

    @Override
    public IDataControllerContext getContext() {
        return dc.getContext();
    }

    /**
     * Keys the cache by the header, supplies a loader that asks the wrapped controller for the
     * same header on a miss, and passes an entity loader built from the header's name plus the
     * caller's credentials.
     */
    @Override
    public Attribute<?> getAttribute(final Attribute<?> entityHeader) {
        // A null header fails here with a NullPointerException carrying "attribute header", before
        // the key is built or getName is called.
        Preconditions.checkNotNull(entityHeader, "attribute header");
        return cache.getAttribute(
            CacheKey.create(entityHeader),
            new RetrieveClosure<Attribute<?>>() {
                @Override
                public Attribute<?> retrieve() {
                    return dc.getAttribute(entityHeader);
                }
            },
            new RetrieveEntityClosure(entityHeader.getName()),
            getCredentials());
    }

    /**
     * Keyed by the name alone; the RetrieveEntityClosure serves as the value loader itself, since
     * the requested value is the entity.
     */
    @Override
    public AttributeEntity getAttributeEntity(String name) {
        return cache.getAttributeEntity(CacheKey.create(name), new RetrieveEntityClosure(name), getCredentials());
    }

    /**
     * Entity listings are not cached and come straight from the wrapped controller.
     */
    @Override
    public Set<AttributeEntity> getAttributeEntities() {
        return dc.getAttributeEntities();
    }

    @Override
    public Multimap<String, AttributeEntity> getAttributeEntitiesByOwner() {
        return dc.getAttributeEntitiesByOwner();
    }

    @Override
    public Multimap<String, AttributeEntity> getAttributeEntitiesByGroup() {
        return dc.getAttributeEntitiesByGroup();
    }

    /**
     * Same shape as the header variant, but the key is built from name and date, and the miss
     * loader calls the wrapped controller's name-and-date lookup.
     */
    @Override
    public Attribute<?> getAttribute(final String name, final LocalDate date) {
        return cache.getAttribute(
            CacheKey.create(name, date),
            new RetrieveClosure<Attribute<?>>() {
                @Override
                public Attribute<?> retrieve() {
                    return dc.getAttribute(name, date);
                }
            },
            new RetrieveEntityClosure(name),
            getCredentials());
    }

    /**
     * Reduces a header to its name and date so header and name-and-date requests with a restrict
     * set share one caching path.
     */
    @Override
    public Attribute<?> getAttribute(Attribute<?> entityHeader, Set<Asset> restrictSet) {
        Preconditions.checkNotNull(entityHeader, "attribute header");
        return getAttribute(entityHeader.getName(), entityHeader.getDate(), restrictSet);
    }

    @Override
    public Attribute<?> getAttribute(final String name, final LocalDate date, Set<Asset> restrictSet) {
        // A null restrict set means no asset restriction, so the unrestricted cached lookup is
        // used instead.
        if(restrictSet == null) return getAttribute(name, date);
        // The loader uses the restrict set the cache passes to it, not the one captured from this
        // call, so the cache decides which asset set is actually fetched.
        RetrieveWithRestrictSetClosure<Attribute<?>> closure = new RetrieveWithRestrictSetClosure<Attribute<?>>() {
                @Override
                public Attribute<?> retrieve(Set<Asset> restrictSet) {
                    return dc.getAttribute(name, date, restrictSet);
                }
            };
        // createFromSomeAssets builds a different key than CacheKey.create(name, date), which
        // keeps restricted lookups apart from full-attribute lookups; the restrict set travels
        // beside the key.
        return cache.getAttribute(
                CacheKey.createFromSomeAssets(name, date),
                restrictSet,
                closure,
                new RetrieveEntityClosure(name),
                getCredentials());
    }

    @Override
    public Set<Attribute<?>> getAttributes(final Set<String> attributeNames,
            final LocalDate date, Set<Asset> restrictSet) {
        // With no restrict set the call falls through to the unrestricted set lookup.
        if(restrictSet == null) return getAttributes(attributeNames, date);
        // An empty name set returns a new empty mutable HashSet without touching the cache or the
        // wrapped controller; a null name set is not short-circuited and goes on to the cache.
        if(attributeNames != null && attributeNames.isEmpty()) return Sets.newHashSet();
        return cache.getAttributes(
            attributeNames,
            date,
            restrictSet,
            new RetrieveSetWithRestrictSetClosure<Attribute<?>>() {
                @Override
                public Set<Attribute<?>> retrieve(Set<Asset> restrictSet) {
                    return dc.getAttributes(attributeNames, date, restrictSet);
                }
            },
            new RetrieveEntitiesClosure(attributeNames),
            getCredentials());
    }

    @Override
    public Set<Attribute<?>> getAttributes(final Set<String> attributeNames, final LocalDate date) {
        // Same empty-set short-circuit as the restricted variant; e.g. names = {} returns {} with
        // no cache or controller call.
        if(attributeNames != null && attributeNames.isEmpty()) return Sets.newHashSet();
        return cache.getAttributes(
            attributeNames,
            date,
            new RetrieveSetClosure<Attribute<?>>() {
                @Override
                public Set<Attribute<?>> retrieve() {
                    return dc.getAttributes(attributeNames, date);
                }
            },
            new RetrieveEntitiesClosure(attributeNames),
            getCredentials());
    }

    /**
     * This and the date, header, name and tag queries that follow bypass the cache and return
     * whatever the wrapped controller returns.
     */
    @Override
    public SortedSet<LocalDate> getAttributeDates(final String name, final LocalDate startDate, final LocalDate endDate) {
        return dc.getAttributeDates(name, startDate, endDate);
    }

    @Override
    public SortedSet<Attribute<?>> getAttributeHeaders(final String name, final LocalDate startDate, final LocalDate endDate) {
        return dc.getAttributeHeaders(name, startDate, endDate);
    }

    @Override
    public SortedSet<Attribute<?>> getAttributeHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate) {
        return dc.getAttributeHeadersForTag(tag, startDate, endDate);
    }

    @Override
    public SortedSet<String> getAttributeNames() {
        return dc.getAttributeNames();
    }


    @Override
    public SortedSet<String> getActiveAttributeNames(LocalDate startDate, LocalDate endDate) {
        return dc.getActiveAttributeNames(startDate, endDate);
    }

    @Override
    public SortedSet<String> getAttributeNamesForTag(Tag tag) {
        return dc.getAttributeNamesForTag(tag);
    }

    @Override
    public SortedSet<String> getActiveAttributeNamesForTag(Tag tag,
            LocalDate startDate, LocalDate endDate) {
        return dc.getActiveAttributeNamesForTag(tag, startDate, endDate);
    }

    @Override
    public SortedSet<String> getAttributeNamesForUnitType(UnitType unitType) {
        return dc.getAttributeNamesForUnitType(unitType);
    }

    @Override
    public Set<Tag> getTagsForAttributeName(String name) {
        return dc.getTagsForAttributeName(name);
    }

    @Override
    public SortedSet<Asset> getAttributeAssets(final String name, final LocalDate startDate, final LocalDate endDate){
        return dc.getAttributeAssets(name, startDate, endDate);
    }

    /**
     * Saves are forwarded only; no cached entry is updated or removed here, so later cached reads
     * may still return earlier values.
     */
    @Override
    public void saveAttribute(final Attribute<?> entity, final EncryptionType encryption) {
        dc.saveAttribute(entity, encryption);
    }

    @Override
    public void saveAttribute(final Attribute<?> entity, final boolean updateOnly, final EncryptionType encryption) {
        dc.saveAttribute(entity, updateOnly, encryption);
    }

    @Override
    public void saveAttribute(final Attribute<?> entity) {
        dc.saveAttribute(entity);
    }

    @Override
    public void saveAttributeSet(final Set<? extends Attribute<?>> entities, final EncryptionType encryption) {
        dc.saveAttributeSet(entities, encryption);
    }

    @Override
    public void saveAttributeSet(final Set<? extends Attribute<?>> entities, Set<String> sparseAttributes) {
        dc.saveAttributeSet(entities, sparseAttributes);
    }

    @Override
    public void saveAttributeSet(Set<? extends Attribute<?>> entities, EncryptionType encryption, Set<String> sparseAttributes) {
        dc.saveAttributeSet(entities, encryption, sparseAttributes);
    }

    @Override
    public void saveAttributeSet(final Set<? extends Attribute<?>> entities) {
        dc.saveAttributeSet(entities);
    }

    /**
     * Deletes are forwarded without evicting anything from the cache in this class.
     */
    @Override
    public void deleteAttribute(final String name, final LocalDate date) {
        dc.deleteAttribute(name, date);
    }

    @Override
    public void deleteAttribute(String attributeName) {
        dc.deleteAttribute(attributeName);
    }

    /**
     * Renames are forwarded as is; cache keys built from the old name are not touched here.
     */
    @Override
    public void renameAttribute(String oldName, String newName) {
        dc.renameAttribute(oldName, newName);
    }

    @Override
    public Map<String, EncryptionType> areAttributesEncrypted(final Set<String> attributeNames){
        return dc.areAttributesEncrypted(attributeNames);
    }

    @Override
    public EncryptionType isAttributeEncrypted(final String attributeName){
        return dc.isAttributeEncrypted(attributeName);
    }

    /**
     * Entity creation and its overloads with an access model or encryption type go straight to the
     * wrapped controller.
     */
    @Override
    public void createAttributeEntity(AttributeEntity attributeEntity) {
        dc.createAttributeEntity(attributeEntity);
    }

    @Override
    public void createAttributeEntity(AttributeEntity attributeEntity, AccessModel accessModel, EncryptionType encryptionType) {
        dc.createAttributeEntity(attributeEntity, accessModel, encryptionType);
    }

    @Override
    public void createAttributeEntity(AttributeEntity attributeEntity, AccessModel accessModel) {
        dc.createAttributeEntity(attributeEntity, accessModel);
    }

    @Override
    public void saveAttributeSet(Map<? extends Attribute<?>, AccessModel> entities) {
        dc.saveAttributeSet(entities);
    }

    /**
     * Access-model changes are forwarded; this class keeps no access state of its own.
     */
    @Override
    public void saveAttributeAccessModel(String attributeName, AccessModel sharingModel) {
        dc.saveAttributeAccessModel(attributeName, sharingModel);
    }

    @Override
    public AccessModel getAttributeAccessModel(String attributeName) {
        return dc.getAttributeAccessModel(attributeName);
    }

    @Override
    public SortedSet<String> getAttributesVisibleToUser(String userName) {
        return dc.getAttributesVisibleToUser(userName);
    }

    @Override
    public SortedSet<String> getAttributesVisibleToGroup(String groupName) {
        return dc.getAttributesVisibleToGroup(groupName);
    }

    @Override
    public SortedSet<String> getAttributeNamesByTagAndGroup(String groupName, Tag tag) {
        return dc.getAttributeNamesByTagAndGroup(groupName, tag);
    }

    @Override
    public SortedSet<String> getAttributeNamesByUnitTypeAndGroup(String groupName, UnitType unitType) {
        return dc.getAttributeNamesByUnitTypeAndGroup(groupName, unitType);
    }

    @Override
    public Map<String, AccessModel> getAccessModelForAllAttributes() {
        return dc.getAccessModelForAllAttributes();
    }

    @Override
    public Set<String> getAttributeNamesByTagAndOwner(Tag tag, String ownerUsername) {
        return dc.getAttributeNamesByTagAndOwner(tag, ownerUsername);
    }

    @Override
    public Set<String> getAttributeNamesByUnitTypeAndOwner(UnitType type, String ownerUsername) {
        return dc.getAttributeNamesByUnitTypeAndOwner(type, ownerUsername);
    }

    /**
     * Permission checks are answered directly by the wrapped controller, not from the cache.
     */
    @Override
    public boolean userCanReadAttribute(String attributeName) {
        return dc.userCanReadAttribute(attributeName);
    }

    @Override
    public Boolean userCanWriteAttributeAccessModel(String name) {
        return dc.userCanWriteAttributeAccessModel(name);
    }

    @Override
    public Boolean userCanWriteAttribute(String name) {
        return dc.userCanWriteAttribute(name);
    }

    @Override
    public boolean attributeExists(String name) {
        return dc.attributeExists(name);
    }

    @Override
    public SortedSet<LocalDate> getAttributeDateRange(String name,
            LocalDate minDate, LocalDate maxDate) {
        return dc.getAttributeDateRange(name, minDate, maxDate);
    }

    @Override
    public Set<AttributeEntity> getAttributeEntities(Tag tag) {
        return dc.getAttributeEntities(tag);
    }

    @Override
    public Set<AttributeEntity> getAttributeEntities(Set<String> names) {
        return dc.getAttributeEntities(names);
    }

    @Override
    public Set<AttributeEntity> getAttributeEntities(Tag tag,
            Set<String> names) {
        return dc.getAttributeEntities(tag, names);
    }

    @Override
    public void updateAttributeEntity(AttributeEntity attributeEntity) {
        dc.updateAttributeEntity(attributeEntity);
    }

    /**
     * Alias lookups and saves are forwarded unchanged.
     */
    @Override
    public Pair<String, LocalDate> getAttributeAlias(String attName,
            LocalDate date) {
        return dc.getAttributeAlias(attName, date);
    }


    @Override
    public void saveAttributeAlias(String attName, LocalDate date,
            String aliasAttName, LocalDate aliasDate) {
        dc.saveAttributeAlias(attName, date, aliasAttName, aliasDate);
    }


    /**
     * Authorized-entity queries here are uncached; the same wrapped calls are also what the two
     * closures below run on cache misses.
     */
    @Override
    public AuthorizedEntity<AttributeEntity> getAttributeAuthorizedEntity(String name)
    {
        return dc.getAttributeAuthorizedEntity(name);
    }

    @Override
    public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities()
    {
        return dc.getAttributeAuthorizedEntities();
    }

    @Override
    public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag)
    {
        return dc.getAttributeAuthorizedEntities(tag);
    }

    @Override
    public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Set<String> names)
    {
        return dc.getAttributeAuthorizedEntities(names);
    }

    @Override
    public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag, Set<String> names)
    {
        return dc.getAttributeAuthorizedEntities(tag, names);
    }


    /**
     * Loader for one attribute's AuthorizedEntity by name; as a non-static inner class it calls
     * the enclosing instance's wrapped controller, and a new instance is made for each cached
     * read.
     */
    private class RetrieveEntityClosure implements RetrieveClosure<AuthorizedEntity<AttributeEntity>> {

        private final String name;

        public RetrieveEntityClosure(String name) {
            this.name = name;
        }

        @Override
        public AuthorizedEntity<AttributeEntity> retrieve() {
            return dc.getAttributeAuthorizedEntity(name);
        }
    }

    /**
     * Set form of the entity loader, asking the wrapped controller for the entities of the given
     * names exactly as received, null included.
     */
    private class RetrieveEntitiesClosure implements RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> {

        private final Set<String> names;

        public RetrieveEntitiesClosure(Set<String> names) {
            this.names = names;
        }

        @Override
        public Set<AuthorizedEntity<AttributeEntity>> retrieve() {
            return dc.getAttributeAuthorizedEntities(names);
        }
    }

    /**
     * Fetches credentials from the wrapped controller's context on each cached call, so no
     * credentials are held between calls; a missing context makes this throw a
     * NullPointerException.
     */
    private IUserCredentials getCredentials() {
        return getContext().getUserCredentials();
    }

	/**
	 * Time series reads are forwarded without caching.
	 */
	@Override
	public TimeSeries getTimeSeries(String attributeName, String symbol,
			LocalDate startDate, LocalDate endDate) {

		return dc.getTimeSeries(attributeName, symbol, startDate, endDate);
	}

	/**
	 * Appending assets is forwarded and does not refresh any cached attribute.
	 */
	@Override
	public void appendAssetToAttribute(Attribute<?> entity) {

		dc.appendAssetToAttribute(entity);
	}

    /**
     * The market-asset alive-check saves and appends are forwarded unchanged, like the plain
     * saves.
     */
    @Override
    public void saveAttributeWithMarketAssetAliveCheck(Attribute<?> entity) {
        dc.saveAttributeWithMarketAssetAliveCheck(entity);
    }

    @Override
    public void saveAttributeSetWithMarketAssetAliveCheck(Set<? extends Attribute<?>> entities) {
        dc.saveAttributeSetWithMarketAssetAliveCheck(entities);
    }

    @Override
    public void appendAssetToAttributeWithMarketAssetAliveCheck(Attribute<?> entity) {
        dc.appendAssetToAttributeWithMarketAssetAliveCheck(entity);
    }

	/**
	 * View summaries come straight from the wrapped controller.
	 */
	@Override
	public Set<AttributeViewSummary> getAttributeViewSummaries() {

		return dc.getAttributeViewSummaries();
	}

    /**
     * This date-range lookup is forwarded uncached even when a restrict set is given, unlike the
     * single-date overloads above.
     */
    @Override
    public Set<Attribute<?>> getAttributes(String name, LocalDate startDate, LocalDate endDate, Set<Asset> restrictSet) {
        return dc.getAttributes(name, startDate, endDate, restrictSet);
    }
}
