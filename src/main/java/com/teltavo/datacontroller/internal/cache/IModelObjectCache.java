/*
 * Declares one lookup contract for cached model objects and their entities: plain, currency,
 * factor and country attributes, portfolios, classifications, classification schemes and factor
 * risk models. Every lookup takes the caller's IUserCredentials and closures typed to the value
 * they yield, so the implementation, not the caller, decides when a value is fetched. Object
 * lookups take a second closure yielding an AuthorizedEntity of the matching entity type, while
 * entity lookups take only that one. Overloads with a Set<Asset> restrict set use the restrict-set
 * closure variants instead.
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

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

public interface IModelObjectCache {
  /**
   * In ModelObjectCache this reaches all sixteen delegate caches, one call each.
   */
  void clearCache();

  /**
   * ModelObjectCache forwards this to its attribute cache only, not to the other kinds.
   */
  void shutdown();

  /**
   * The closure yields an AuthorizedEntity wrapper but the caller receives the bare
   * AttributeEntity, so the implementation's delegate produces the unwrapped value.
   */
  AttributeEntity getAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials);

  /**
   * Takes one key but two closures: one yielding the attribute and one yielding its
   * AuthorizedEntity, both passed with the same key and credentials.
   */
  Attribute<?> getAttribute(CacheKey key, RetrieveClosure<Attribute<?>> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials);

  /**
   * Adds restrictSet and swaps the object closure for a RetrieveWithRestrictSetClosure; the entity
   * closure keeps the plain type.
   */
  Attribute<?> getAttribute(CacheKey key, Set<Asset> restrictSet, RetrieveWithRestrictSetClosure<Attribute<?>> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials);

  /**
   * Identified by attribute names plus a date rather than a CacheKey, with set-returning closures
   * and a Set result.
   */
  Set<Attribute<?>> getAttributes(Set<String> attrNames, LocalDate date, Set<Asset> restrictSet, RetrieveSetWithRestrictSetClosure<Attribute<?>> retrieveClosure, RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> entitiesClosure, IUserCredentials credentials);

  Set<Attribute<?>> getAttributes(Set<String> attrNames, LocalDate date, RetrieveSetClosure<Attribute<?>> retrieveSetClosure, RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> entitiesClosure, IUserCredentials credentials);

  AbstractPortfolio getPortfolio(CacheKey key, RetrieveClosure<AbstractPortfolio> retrieveClosure, RetrieveClosure<AuthorizedEntity<PortfolioEntity>> entityClosure, IUserCredentials credentials);

  PortfolioEntity getPortfolioEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<PortfolioEntity>> retrieveClosure, IUserCredentials credentials);

  Classification getClassification(CacheKey key, RetrieveClosure<Classification> retrieveClosure, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> entityClosure, IUserCredentials credentials);

  ClassificationEntity getClassificationEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> retrieveClosure, IUserCredentials credentials);

  Classification getClassification(CacheKey key, @Nullable Set<Asset> restrictSet, RetrieveWithRestrictSetClosure<Classification> retrieveClosure, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> entityClosure, IUserCredentials credentials);

  ClassificationScheme getClassificationScheme(CacheKey key, RetrieveClosure<ClassificationScheme> retrieveClosure, RetrieveClosure<AuthorizedEntity<ClassificationSchemeEntity>> entityClosure, IUserCredentials credentials);

  ClassificationSchemeEntity getClassificationSchemeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<ClassificationSchemeEntity>> retrieveClosure, IUserCredentials credentials);

  CurrencyAttribute getCurrencyAttribute(CacheKey key, RetrieveClosure<CurrencyAttribute> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials);

  /**
   * Returns AttributeEntity like getAttributeEntity, yet ModelObjectCache routes it to a separate
   * currency-entity delegate.
   */
  AttributeEntity getCurrencyAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials);

  FactorRiskModel getFactorRiskModel(CacheKey key, RetrieveClosure<FactorRiskModel> retrieveClosure, RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> riskModelClosure, IUserCredentials credentials);

  FactorRiskModel getFactorRiskModel(CacheKey key, Set<Asset> restrictSet, RetrieveWithRestrictSetClosure<FactorRiskModel> retrieveClosure, RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> riskModelClosure, IUserCredentials credentials);

  FactorRiskModelEntity getRiskModelEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> retrieveClosure, IUserCredentials credentials);

  FactorAttribute getFactorAttribute(CacheKey key, RetrieveClosure<FactorAttribute> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials);

  AttributeEntity getFactorAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials);

  /**
   * The final modifier on an interface parameter has no effect on implementations or callers.
   */
  CountryAttribute<?> getCountryAttribute(CacheKey key, final RetrieveClosure<CountryAttribute<?>> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials);

  AttributeEntity getCountryAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials);
}
