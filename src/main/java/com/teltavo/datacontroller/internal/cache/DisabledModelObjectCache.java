/*
 * Satisfies the model-object cache contract without storing anything: every lookup runs the
 * caller's retrieval closure on the spot and returns its result, so each call reaches whatever
 * source that closure reads. The class has no fields, so no state is shared between calls and no
 * call order is required. Cache keys, credentials, attribute names and dates are accepted only to
 * match the interface and are never read. Where both a value closure and an entity closure are
 * passed, only the first of them runs, and entity lookups unwrap the AuthorizedEntity their
 * closure returns to hand back just the entity.
 */
package com.teltavo.datacontroller.internal.cache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveSetClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveSetWithRestrictSetClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveWithRestrictSetClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.PortfolioEntity;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.entity.ClassificationEntity;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.country.CountryAttribute;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;

import java.util.Set;

import org.joda.time.LocalDate;

/**
 * {@link DisabledModelObjectCache} is used to bypass the cache when
 * caching is disabled
 * 
 */
public class DisabledModelObjectCache implements IModelObjectCache {

  /**
   * Nothing is ever stored, so there is nothing to clear, and later lookups behave exactly as
   * before.
   */
  @Override
  public void clearCache() {
    // do nothing
  }

  /**
   * No resources are held, so there is nothing to release, and the instance keeps working after
   * this call.
   */
  @Override
  public void shutdown() {
  }

  @Override
  public AttributeEntity getAttributeEntity(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<AttributeEntity>> closure, IUserCredentials credentials) {
    // The closure must return a non-null AuthorizedEntity, because getEntity is called on it
    // directly; the wrapper is dropped and only the entity comes back.
    return closure.retrieve().getEntity();
  }

  @Override
  public Attribute<?> getAttribute(CacheKey cacheKey, RetrieveClosure<Attribute<?>> closure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure,
      IUserCredentials credentials) {
    // Only the value closure runs; entityClosure is never invoked, so each call costs exactly one
    // retrieval.
    return closure.retrieve();
  }

  @Override
  public Attribute<?> getAttribute(CacheKey cacheKey, Set<Asset> restrictSet, RetrieveWithRestrictSetClosure<Attribute<?>> retrieveClosure,
      RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials) {
    // The restrict set is handed to the closure unchanged, so any narrowing to those assets
    // happens inside the closure; a null set reaches it as null.
    return retrieveClosure.retrieve(restrictSet);
  }

  @Override
  public Set<Attribute<?>> getAttributes(Set<String> attributeNames, LocalDate date, Set<Asset> restrictSet,
      RetrieveSetWithRestrictSetClosure<Attribute<?>> retrieveClosure, RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> entitiesClosure, IUserCredentials credentials) {
    // attributeNames and date are not consulted here; the closure alone decides which attributes
    // come back for restrictSet.
    return retrieveClosure.retrieve(restrictSet);
  }

  @Override
  public Set<Attribute<?>> getAttributes(Set<String> attributeNames, LocalDate date, RetrieveSetClosure<Attribute<?>> retrieveSetClosure,
      RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> entitiesClosure, IUserCredentials credentials) {
    // The closure's set is returned as is, with no copy or filtering, and entitiesClosure is not
    // called.
    return retrieveSetClosure.retrieve();
  }

  @Override
  public AbstractPortfolio getPortfolio(CacheKey cacheKey, RetrieveClosure<AbstractPortfolio> closure, RetrieveClosure<AuthorizedEntity<PortfolioEntity>> entityClosure, IUserCredentials credentials) {
    // One call to the portfolio closure; the cache key and credentials play no part in the result.
    return closure.retrieve();
  }

  @Override
  public PortfolioEntity getPortfolioEntity(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<PortfolioEntity>> closure, IUserCredentials credentials) {
    // Same precondition as the other entity lookups: a null result from the closure would fail on
    // getEntity.
    return closure.retrieve().getEntity();
  }

  @Override
  public Classification getClassification(CacheKey cacheKey, RetrieveClosure<Classification> closure, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> entityClosure, IUserCredentials credentials) {
    return closure.retrieve();
  }

  @Override
  public ClassificationEntity getClassificationEntity(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> closure, IUserCredentials credentials) {
    return closure.retrieve().getEntity();
  }

  @Override
  public Classification getClassification(CacheKey cacheKey, Set<Asset> restrictSet,
      RetrieveWithRestrictSetClosure<Classification> closure, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> entityClosure, IUserCredentials credentials) {
    // As with the attribute variant, the restrict set goes straight to the closure, which does any
    // filtering itself.
    return closure.retrieve(restrictSet);
  }

  @Override
  public ClassificationScheme getClassificationScheme(CacheKey cacheKey, RetrieveClosure<ClassificationScheme> closure, RetrieveClosure<AuthorizedEntity<ClassificationSchemeEntity>> entityClosure, IUserCredentials credentials) {
    return closure.retrieve();
  }

  @Override
  public ClassificationSchemeEntity getClassificationSchemeEntity(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<ClassificationSchemeEntity>> closure, IUserCredentials credentials) {
    // Unwraps the scheme entity from its authorization wrapper; nothing is kept for the next call.
    return closure.retrieve().getEntity();
  }

  @Override
  public CurrencyAttribute getCurrencyAttribute(CacheKey cacheKey, RetrieveClosure<CurrencyAttribute> closure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure,
      IUserCredentials credentials) {
    return closure.retrieve();
  }

  @Override
  public AttributeEntity getCurrencyAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials) {
    return retrieveClosure.retrieve().getEntity();
  }

  @Override
  public FactorRiskModel getFactorRiskModel(CacheKey cacheKey, RetrieveClosure<FactorRiskModel> closure, RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> entityClosure, IUserCredentials credentials) {
    // Every call reruns the closure, so two calls with the same key may return different objects.
    return closure.retrieve();
  }

  @Override
  public FactorRiskModel getFactorRiskModel(CacheKey cacheKey, Set<Asset> restrictSet,
      RetrieveWithRestrictSetClosure<FactorRiskModel> closure, RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> entityClosure, IUserCredentials credentials) {
    // The restrict set is passed through untouched, and the entity closure stays unused.
    return closure.retrieve(restrictSet);
  }

  @Override
  public FactorRiskModelEntity getRiskModelEntity(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> closure, IUserCredentials credentials) {
    return closure.retrieve().getEntity();
  }

  @Override
  public FactorAttribute getFactorAttribute(CacheKey cacheKey, RetrieveClosure<FactorAttribute> closure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure,
      IUserCredentials credentials) {
    return closure.retrieve();
  }

  @Override
  public AttributeEntity getFactorAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials) {
    // Delegates to retrieveClosure and returns only the entity, dropping the authorization
    // wrapper.
    return retrieveClosure.retrieve().getEntity();
  }

  @Override
  public CountryAttribute<?> getCountryAttribute(CacheKey cacheKey, RetrieveClosure<CountryAttribute<?>> closure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure,
      IUserCredentials credentials) {
    return closure.retrieve();
  }

  @Override
  public AttributeEntity getCountryAttributeEntity(CacheKey create, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials) {
    // The parameter named create is the cache key here and, like every key in this class, it is
    // never read.
    return retrieveClosure.retrieve().getEntity();
  }

}
