/*
 * Puts a caching layer in front of a factor-attribute data controller: a single factor attribute,
 * by header or by name and date, and a single attribute entity by name are obtained from a shared
 * model-object cache. Every other method, including the deletes, saves, entity sets and
 * time-series reads, forwards its arguments to the wrapped controller and returns its result as
 * is. For each cached read the cache receives a key, loader closures that call the wrapped
 * controller, and credentials drawn from the wrapped controller's context, which therefore must be
 * set before such a read. The loaders call the wrapped controller directly, so a load never passes
 * back through this class.
 */
package com.teltavo.datacontroller.internal.cache.datacontroller;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerFactorAttribute;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.view.FactorAttributeViewSummary;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * A dc which is the caching decorator for the {@link IDataControllerFactorAttribute} dc.
 *
 */
public class CachingDataControllerFactorAttribute implements IDataControllerFactorAttribute {
   
   /**
    * Shared cache behind the cached lookups; this class keeps no entries or other state besides
    * this and the wrapped controller.
    */
   private final IModelObjectCache cache;
   
   /**
    * Wrapped controller; it supplies every loaded value and receives every uncached call.
    */
   private final IDataControllerFactorAttribute dc;
   
   /**
    * Constructor which takes in the undecorated dc and its associated cache object.
    * 
    * @param dc
    * @param cache
    */
   public CachingDataControllerFactorAttribute(IDataControllerFactorAttribute dc, IModelObjectCache cache) {
      this.dc = dc;
      this.cache = cache;
   }

   @Override
   public void setContext(IDataControllerContext context) {
      // Context is stored only in the wrapped controller, which getCredentials reads later, so
      // there is one context for both layers.
      dc.setContext(context);
   }

   @Override
   public IDataControllerContext getContext() {
      return dc.getContext();
   }

   @Override
   public void saveFactorAttribute(FactorAttribute factorAttribute) {
      // Saves go directly to the wrapped controller; the cache is not called.
      dc.saveFactorAttribute(factorAttribute);
   }

   @Override
   public FactorAttribute getFactorAttribute(final String name, final LocalDate date) {
      // Name and date form the key; the value loader asks the wrapped controller for the same
      // pair, and the entity closure loads the entity for that name.
      return cache.getFactorAttribute(
         CacheKey.create(name, date),
         new RetrieveClosure<FactorAttribute>() {
            @Override
            public FactorAttribute retrieve() {
               return dc.getFactorAttribute(name, date);
            }
         },
         new RetrieveEntityClosure(name),
         getCredentials()
      );
   }

   @Override
   public FactorAttribute getFactorAttribute(final FactorAttribute attributeHeader) {
      // A null header throws a NullPointerException with no message, before the key is built or
      // getName is called.
      Preconditions.checkNotNull(attributeHeader);
      // Keyed on the header itself, with the entity closure bound to the header's name.
      return cache.getFactorAttribute(
         CacheKey.create(attributeHeader),
         new RetrieveClosure<FactorAttribute>() {
            @Override
            public FactorAttribute retrieve() {
               return dc.getFactorAttribute(attributeHeader);
            }
         },
         new RetrieveEntityClosure(attributeHeader.getName()),
         getCredentials()
      );
   }
   
   @Override
   public SortedSet<LocalDate> getFactorAttributeDates(String attributeName, LocalDate startDate, LocalDate endDate) {
      // Date, name and tag queries below are answered by the wrapped controller each time.
      return dc.getFactorAttributeDates(attributeName, startDate, endDate);
   }

   @Override
   public SortedSet<String> getFactorAttributeNamesForTag(Tag tag) {
      return dc.getFactorAttributeNamesForTag(tag);
   }

   @Override
   public Set<Tag> getTagsForFactorAttributeName(String name) {
      return dc.getTagsForFactorAttributeName(name);
   }

   @Override
   public void saveFactorAttributes(Set<FactorAttribute> attributes) {
      // Batch saves are forwarded as one call, without splitting the set.
      dc.saveFactorAttributes(attributes);
   }

   @Override
   public SortedSet<FactorAttribute> getFactorAttributeHeaders(
         String factorAttributeName, LocalDate startDate, LocalDate endDate) {
      return dc.getFactorAttributeHeaders(factorAttributeName, startDate, endDate);
   }

   @Override
   public SortedSet<FactorAttribute> getFactorAttributeHeadersForTag(
         Tag tag, LocalDate startDate, LocalDate endDate) {
      return dc.getFactorAttributeHeadersForTag(tag, startDate, endDate);
   }

   @Override
   public SortedSet<String> getFactorAttributeNames() {
      return dc.getFactorAttributeNames();
   }

   @Override
   public SortedSet<String> getActiveFactorAttributeNames(LocalDate startDate, LocalDate endDate) {
      return dc.getActiveFactorAttributeNames(startDate, endDate);
   }

   @Override
   public SortedSet<String> getActiveFactorAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
      return dc.getActiveFactorAttributeNamesForTag(tag, startDate, endDate);
   }

   @Override
   public void deleteFactorAttribute(String name, LocalDate date) {
      // Both delete overloads, by name and date or by name alone, are forwarded unchanged and make
      // no cache call.
      dc.deleteFactorAttribute(name, date);
   }

   @Override
   public void deleteFactorAttribute(String attributeName) {
      dc.deleteFactorAttribute(attributeName);
   }

   @Override
   public SortedSet<LocalDate> getFactorAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate) {
      return dc.getFactorAttributeDateRange(name, minDate, maxDate);
   }

   @Override
   public AttributeEntity getFactorAttributeEntity(String name) {
      // The entity key is the name alone; the loader returns an AuthorizedEntity, while the cache
      // hands back the bare AttributeEntity this method returns.
      return cache.getFactorAttributeEntity(
         CacheKey.create(name),
         new RetrieveEntityClosure(name),
         getCredentials()
      );   
   }

   @Override
   public void createFactorAttributeEntity(AttributeEntity entity) {
      // Creating and updating entities are forwarded without cache calls.
      dc.createFactorAttributeEntity(entity);
   }
   
   @Override
   public void updateFactorAttributeEntity(AttributeEntity entity) {
      dc.updateFactorAttributeEntity(entity);
   }

   @Override
   public Set<AttributeEntity> getFactorAttributeEntities() {
      // Entity-set reads, with or without a tag or names filter, are uncached.
      return dc.getFactorAttributeEntities();
   }
   
   @Override
   public Set<AttributeEntity> getFactorAttributeEntities(Tag tag) {
      return dc.getFactorAttributeEntities(tag);
   }

   @Override
   public Set<AttributeEntity> getFactorAttributeEntities(Set<String> names) {
      return dc.getFactorAttributeEntities(names);
   }

   @Override
   public Set<AttributeEntity> getFactorAttributeEntities(Tag tag, Set<String> names) {
      return dc.getFactorAttributeEntities(tag, names);
   }
   
	@Override
	public Map<LocalDate, Double> getFactorAttributeTimeSeriesData(String factorAttributeName, 	String factorName, LocalDate startDate, LocalDate endDate) {
		// Time series for a factor attribute and factor name over a date range come straight from
		// the wrapped controller.
		return dc.getFactorAttributeTimeSeriesData(factorAttributeName,factorName,startDate,endDate);
	}
	
   /**
    * An implementation of {@link RetrieveClosure} that can be passed to the {@link IModelObjectCache} to get the 
    * cached version of the Entity corresponding to the key.
    * 
    */
   private class RetrieveEntityClosure implements RetrieveClosure<AuthorizedEntity<AttributeEntity>> {

      /**
       * Name of the entity to load, set once per lookup.
       */
      private final String name;

      /**
       * Constructor which takes in the name of the Entity to be cached.
       * 
       * @param name
       */
      public RetrieveEntityClosure(String name) {
         this.name = name;
      }

      @Override
      public AuthorizedEntity<AttributeEntity> retrieve() {
         // Calls the wrapped controller, not this class's cached getFactorAttributeEntity, so the
         // load does not pass through this cache again.
         AttributeEntity entity = dc.getFactorAttributeEntity(name);
         // Every entity is wrapped with the same access model: a fixed owner string, null second
         // argument, and PUBLIC_READ_WRITE permission, independent of the caller's credentials.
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
      // Read on each cached call; a null context from the wrapped controller throws a
      // NullPointerException here.
      return getContext().getUserCredentials();
   }

   @Override
   public Set<FactorAttributeViewSummary> getFactorAttributeViewSummaries() {
      // View summaries are forwarded uncached.
      return dc.getFactorAttributeViewSummaries();
   }

   @Override
   public Set<FactorAttribute> getFactorAttributes(String factorAttributeName, LocalDate startDate, LocalDate endDate) {
      // Attributes over a date range come straight from the wrapped controller.
      return dc.getFactorAttributes(factorAttributeName, startDate, endDate);
   }
   
}
