/*
 * Wraps another country-attribute data controller and sends three reads through a shared
 * model-object cache: one attribute by header, one attribute by name and date, and one attribute
 * entity by name. Every other method, read or write, passes its arguments to the wrapped
 * controller and returns its result unchanged. Each cached read hands the cache a key, a closure
 * that loads the value from the wrapped controller, an entity-loading closure where needed, and
 * the caller's credentials. Those credentials come from the context held by the wrapped
 * controller, so that context must be set before any cached read.
 */
package com.teltavo.datacontroller.internal.cache.datacontroller;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerCountryAttribute;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.country.CountryAttribute;
import com.teltavo.model.view.CountryAttributeViewSummary;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * A dc which is the caching decorator for the {@link IDataControllerCountryAttribute} dc.
 *
 */
public class CachingDataControllerCountryAttribute implements IDataControllerCountryAttribute {

   /**
    * Shared cache that receives keys, loader closures and credentials and returns the value; this
    * class holds no entries of its own.
    */
   private final IModelObjectCache cache;

   /**
    * Wrapped controller: the data source for every loader closure and the target of every
    * forwarded call, context included.
    */
   private final IDataControllerCountryAttribute dc;

   /**
    * Constructor which takes in the undecorated dc and its associated cache object.
    * 
    * @param dc
    * @param cache
    */
   public CachingDataControllerCountryAttribute(IDataControllerCountryAttribute dc, IModelObjectCache cache) {
      this.dc = dc;
      this.cache = cache;
   }

   @Override
   public void setContext(IDataControllerContext context) {
      // The context is kept only on the wrapped controller, and getCredentials reads it back
      // through getContext, so both layers share one context.
      dc.setContext(context);
   }

   @Override
   public IDataControllerContext getContext() {
      return dc.getContext();
   }

   @Override
   public Set<AttributeEntity> getCountryAttributeEntities(Tag tag, Set<String> names) {
      // Entity sets are not cached; only the single-entity lookup by name goes through the cache.
      return dc.getCountryAttributeEntities(tag, names);
   }

   @Override
   public CountryAttribute<?> getCountryAttribute(CountryAttribute<?> attributeHeader) {
      // A null header fails here with a NullPointerException, before the key is built or getName
      // is called for the entity closure.
      Preconditions.checkNotNull(attributeHeader, "attributeHeader cannot be null");
      // The key is built from the whole header, the value loader asks the wrapped controller for
      // the full attribute, and the entity closure uses the header's name.
      return cache.getCountryAttribute(
         CacheKey.create(attributeHeader),
         new RetrieveClosure<CountryAttribute<?>>() {
            @Override
            public CountryAttribute<?> retrieve() {
               return dc.getCountryAttribute(attributeHeader);
            }
         },
         new RetrieveEntityClosure(attributeHeader.getName()),
         getCredentials()
      );
   }

   @Override
   public CountryAttribute<?> getCountryAttribute(final String name, final LocalDate date) {
      // Same pattern keyed on name and date; both are passed as given to CacheKey.create and to
      // the closures, null included.
      return cache.getCountryAttribute(
         CacheKey.create(name, date),
         new RetrieveClosure<CountryAttribute<?>>() {
            @Override
            public CountryAttribute<?> retrieve() {
               return dc.getCountryAttribute(name, date);
            }
         },
         new RetrieveEntityClosure(name),
         getCredentials()
      );
   }

   @Override
   public SortedSet<CountryAttribute<?>> getCountryAttributeHeaders(String name, LocalDate startDate, LocalDate endDate) {
      return dc.getCountryAttributeHeaders(name, startDate, endDate);
   }

   @Override
   public SortedSet<LocalDate> getCountryAttributeDates(String attributeName, LocalDate startDate, LocalDate endDate) {
      return dc.getCountryAttributeDates(attributeName, startDate, endDate);
   }

   @Override
   public SortedSet<String> getCountryAttributeNames() {
      return dc.getCountryAttributeNames();
   }

   @Override
   public SortedSet<CountryAttribute<?>> getCountryAttributeHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
      return dc.getCountryAttributeHeadersForTag(tag, startDate, endDate);
   }

   @Override
   public SortedSet<String> getCountryAttributeNamesForTag(Tag tag) {
      return dc.getCountryAttributeNamesForTag(tag);
   }

   @Override
   public Set<Tag> getTagsForCountryAttributeName(String name) {
      return dc.getTagsForCountryAttributeName(name);
   }

   @Override
   public void saveCountryAttribute(CountryAttribute<?> attribute) {
      // Writes are plain forwards; the cache is used only by the three single-item reads.
      dc.saveCountryAttribute(attribute);
   }

   @Override
   public void saveCountryAttributes(Set<CountryAttribute<?>> attributes) {
      dc.saveCountryAttributes(attributes);
   }

   @Override
   public void createCountryAttributeEntity(AttributeEntity entity) {
      dc.createCountryAttributeEntity(entity);
   }

   @Override
   public AttributeEntity getCountryAttributeEntity(String name) {
      // Entity reads need only the key, the entity loader and credentials; the loader yields an
      // AuthorizedEntity, while this method's return type is the bare AttributeEntity the cache
      // gives back.
      return cache.getCountryAttributeEntity(
         CacheKey.create(name),
         new RetrieveEntityClosure(name),
         getCredentials()
      );
   }

   @Override
   public SortedSet<LocalDate> getCountryAttributeDateRange(String name, LocalDate startDate, LocalDate endDate) {
      return dc.getCountryAttributeDateRange(name, startDate, endDate);
   }
   
   @Override
   public void updateCountryAttributeEntity(AttributeEntity entity) {
      dc.updateCountryAttributeEntity(entity);
   }

   @Override
   public void updateCountryAttributes(Set<CountryAttribute<?>> attributes) {
      dc.updateCountryAttributes(attributes);
   }

   @Override
   public SortedSet<String> getActiveCountryAttributeNames(LocalDate startDate, LocalDate endDate) {
      return dc.getActiveCountryAttributeNames(startDate, endDate);
   }

   @Override
   public SortedSet<String> getActiveCountryAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
      return dc.getActiveCountryAttributeNamesForTag(tag, startDate, endDate);
   }
   
   /**
    * An implementation of {@link RetrieveClosure} that can be passed to the {@link IModelObjectCache} to get the 
    * cached version of the Entity corresponding to the key.
    * 
    */
   private class RetrieveEntityClosure implements RetrieveClosure<AuthorizedEntity<AttributeEntity>> {

      /**
       * Name of the entity to load, fixed when the closure is built for one lookup.
       */
      private final String name;

      /**
       * Constructor which takes in the name of the country attribute Entity to be cached.
       * 
       * @param name
       */
      public RetrieveEntityClosure(String name) {
         this.name = name;
      }

      @Override
      public AuthorizedEntity<AttributeEntity> retrieve() {
         // Loads straight from the wrapped controller, not through this decorator's cached
         // getCountryAttributeEntity, so the load does not pass through this cache again.
         AttributeEntity entity = dc.getCountryAttributeEntity(name);
         // Each loaded entity gets the same access model: a fixed owner string, null as the second
         // value, and PUBLIC_READ_WRITE, whatever credentials came with the lookup.
         AccessModel accessModel =
            new AccessModel("teltavo", null, PermissionType.PUBLIC_READ_WRITE);
         return new AuthorizedEntity<AttributeEntity>(entity, accessModel);
      }
   }

   /**
    * Gets the credentials from the context.
    * 
    * @return
    */
   private IUserCredentials getCredentials() {
      // Credentials are read at the time of each cached call; a null context from the wrapped
      // controller makes this throw a NullPointerException.
      return getContext().getUserCredentials();
   }

   @Override
   public Set<CountryAttribute<?>> getCountryAttributes(String name, LocalDate startDate, LocalDate endDate) {
      // Bulk reads over a date range come straight from the wrapped controller.
      return dc.getCountryAttributes(name, startDate, endDate);
   }

   @Override
   public Set<CountryAttributeViewSummary> getCountryAttributeViewSummaries() {
      return dc.getCountryAttributeViewSummaries();
   }

}
