/*
 * Decorates a currency-attribute data controller so that a single currency attribute, looked up by
 * header or by name and date, and a single attribute entity by name are fetched through a shared
 * model-object cache. All other calls, including the entity-set overloads, time-series data and
 * every write, go straight to the wrapped controller with their results unchanged. A cached read
 * builds a CacheKey and passes it, with a closure that loads the value from the wrapped controller
 * and one that loads and wraps the entity, to the cache. The caller's credentials are taken from
 * the wrapped controller's context on each cached read, so setContext has to come first.
 */
package com.teltavo.datacontroller.internal.cache.datacontroller;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerCurrencyAttribute;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.view.CurrencyAttributeViewSummary;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * A dc which is the caching decorator for the {@link IDataControllerCurrencyAttribute} dc.
 *
 */
public class CachingDataControllerCurrencyAttribute implements IDataControllerCurrencyAttribute {

   /**
    * Shared cache used by the three single-item lookups; no state is kept here besides this
    * reference and the wrapped controller.
    */
   private final IModelObjectCache cache;

   /**
    * Wrapped controller that supplies all data; loader closures call it directly and every
    * uncached method forwards to it.
    */
   private final IDataControllerCurrencyAttribute dc;

   /**
    * Constructor which takes in the undecorated dc and its associated cache object.
    * 
    * @param dc
    * @param cache
    */
   public CachingDataControllerCurrencyAttribute(IDataControllerCurrencyAttribute dc, IModelObjectCache cache) {
      this.dc = dc;
      this.cache = cache;
   }

   @Override
   public void setContext(IDataControllerContext context) {
      // Only the wrapped controller holds the context; this class reads it back whenever it needs
      // credentials.
      dc.setContext(context);
   }

   @Override
   public IDataControllerContext getContext() {
      return dc.getContext();
   }

   @Override
   public CurrencyAttribute getCurrencyAttribute(CurrencyAttribute attributeHeader) {
      // A null header throws a NullPointerException with the message "attributeHeader" before any
      // key, closure or getName call is made.
      Preconditions.checkNotNull(attributeHeader, "attributeHeader");
      // The header becomes the key, the value loader returns the wrapped controller's attribute
      // for that header, and the entity closure is bound to the header's name.
      return cache.getCurrencyAttribute(
         CacheKey.create(attributeHeader),
         new RetrieveClosure<CurrencyAttribute>() {
            @Override
            public CurrencyAttribute retrieve() {
               return dc.getCurrencyAttribute(attributeHeader);
            }
         },
         new RetrieveEntityClosure(attributeHeader.getName()),
         getCredentials()
      );
   }

   @Override
   public CurrencyAttribute getCurrencyAttribute(final String name, final LocalDate date) {
      // Keyed on the name and date pair; unlike the header overload, neither argument is checked
      // here.
      return cache.getCurrencyAttribute(
         CacheKey.create(name, date),
         new RetrieveClosure<CurrencyAttribute>() {
            @Override
            public CurrencyAttribute retrieve() {
               return dc.getCurrencyAttribute(name, date);
            }
         },
         new RetrieveEntityClosure(name),
         getCredentials()
      );
   }

   @Override
   public SortedSet<CurrencyAttribute> getCurrencyAttributeHeadersForTag(Tag tag, LocalDate startLocalDate, LocalDate endLocalDate) {
      // Tag-filtered header queries are answered by the wrapped controller each time.
      return dc.getCurrencyAttributeHeadersForTag(tag, startLocalDate, endLocalDate);
   }

   @Override
   public SortedSet<CurrencyAttribute> getCurrencyAttributeHeaders(String name, LocalDate startDate, LocalDate endDate) {
      return dc.getCurrencyAttributeHeaders(name, startDate, endDate);
   }

   @Override
   public SortedSet<LocalDate> getCurrencyAttributeDates(String attributeName, LocalDate startDate, LocalDate endDate) {
      return dc.getCurrencyAttributeDates(attributeName, startDate, endDate);
   }

   @Override
   public SortedSet<String> getCurrencyAttributeNames() {
      return dc.getCurrencyAttributeNames();
   }

   @Override
   public SortedSet<String> getCurrencyAttributeNamesForTag(Tag tag) {
      return dc.getCurrencyAttributeNamesForTag(tag);
   }

   @Override
   public Set<Tag> getTagsForCurrencyAttributeName(String name) {
      return dc.getTagsForCurrencyAttributeName(name);
   }

   @Override
   public SortedSet<String> getActiveCurrencyAttributeNames(LocalDate startDate, LocalDate endDate) {
      return dc.getActiveCurrencyAttributeNames(startDate, endDate);
   }

   @Override
   public SortedSet<String> getActiveCurrencyAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
      return dc.getActiveCurrencyAttributeNamesForTag(tag, startDate, endDate);
   }

   @Override
   public void saveCurrencyAttribute(CurrencyAttribute attribute) {
      // Saves and batch saves are forwarded as they are; no cache call is made here.
      dc.saveCurrencyAttribute(attribute);
   }

   @Override
   public void saveCurrencyAttributes(Set<CurrencyAttribute> attributes) {
      dc.saveCurrencyAttributes(attributes);
   }

   @Override
   public SortedSet<LocalDate> getCurrencyAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate) {
      return dc.getCurrencyAttributeDateRange(name, minDate, maxDate);
   }

   @Override
   public Set<AttributeEntity> getCurrencyAttributeEntities() {
      // All four entity-set overloads bypass the cache, whatever names or tag they filter by.
      return dc.getCurrencyAttributeEntities();
   }

   @Override
   public Set<AttributeEntity> getCurrencyAttributeEntities(Set<String> names) {
      return dc.getCurrencyAttributeEntities(names);
   }

   @Override
   public Set<AttributeEntity> getCurrencyAttributeEntities(Tag tag) {
      return dc.getCurrencyAttributeEntities(tag);
   }

   @Override
   public Set<AttributeEntity> getCurrencyAttributeEntities(Tag tag, Set<String> names) {
      return dc.getCurrencyAttributeEntities(tag, names);
   }

   @Override
   public AttributeEntity getCurrencyAttributeEntity(String name) {
      // Entity lookup by name: the cache gets the name key, an entity loader that returns an
      // AuthorizedEntity, and the current credentials, and gives back a plain AttributeEntity.
      return cache.getCurrencyAttributeEntity(
         CacheKey.create(name),
         new RetrieveEntityClosure(name),
         getCredentials()
      ); 
   }
      
	@Override
	public void createCurrencyAttributeEntity(AttributeEntity entity) {
		// Entity creation is forwarded to the wrapped controller without touching the cache.
		dc.createCurrencyAttributeEntity(entity);
	}

   @Override
   public void updateCurrencyAttributeEntity(AttributeEntity entity) {
      dc.updateCurrencyAttributeEntity(entity);
   }
   
   /**
    * An implementation of {@link RetrieveClosure} that can be passed to the {@link IModelObjectCache} to get the 
    * cached version of the Entity corresponding to the key.
    * 
    */
   private class RetrieveEntityClosure implements RetrieveClosure<AuthorizedEntity<AttributeEntity>> {

      /**
       * Entity name this closure loads; each entity or attribute lookup creates its own closure.
       */
      private final String name;

      /**
       * Constructor which takes in the name of the currency attribute Entity to be cached.
       * 
       * @param name
       */
      public RetrieveEntityClosure(String name) {
         this.name = name;
      }

      @Override
      public AuthorizedEntity<AttributeEntity> retrieve() {
         // Reads from the wrapped controller rather than this class's cached
         // getCurrencyAttributeEntity, so loading does not pass through this cache a second time.
         AttributeEntity entity = dc.getCurrencyAttributeEntity(name);
         // The access model is the same for every entity: a fixed owner string, null second
         // argument, and PUBLIC_READ_WRITE permission; the lookup's credentials play no part in
         // it.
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
      // Called on every cached read, so credentials reflect the context at that moment; a null
      // context from the wrapped controller throws a NullPointerException.
      return getContext().getUserCredentials();
   }

	@Override
	public Map<LocalDate, Double> getCurrencyAttributeTimeSeriesData(
			String currencyAttributeName, String currencyIsoCode,
			LocalDate startDate, LocalDate endDate) {
		// Time-series values per date for one attribute and currency code come straight from the
		// wrapped controller.
		return dc.getCurrencyAttributeTimeSeriesData(currencyAttributeName, currencyIsoCode, startDate, endDate);
	}

	@Override
	public Set<CurrencyAttribute> getCurrencyAttributes(String name, LocalDate startDate,LocalDate endDate) {
		// Attributes over a date range are fetched uncached.
		return dc.getCurrencyAttributes(name, startDate, endDate);
	}

   @Override
   public Set<CurrencyAttributeViewSummary> getCurrencyAttributeViewSummaries() {
      // View summaries are forwarded without caching.
      return dc.getCurrencyAttributeViewSummaries();
   }

}
