/*
 * Implements the model-object cache as a pure dispatcher: each lookup forwards its key, closures
 * and credentials unchanged to one of sixteen per-kind delegate caches and returns that delegate's
 * result directly, adding no logic of its own. The delegates are field-injected by Guice, so an
 * instance built with new rather than by an injector holds null fields and throws a
 * NullPointerException on first use. clearCache fans out to every delegate, while shutdown reaches
 * only the attribute cache. Plain objects and their entities live in separate delegates, so
 * getCurrencyAttribute and getCurrencyAttributeEntity, for example, never consult the same cache
 * object.
 */
package com.teltavo.datacontroller.internal.cache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.objectcache.AttributeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.AttributeEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.ClassificationCache;
import com.teltavo.datacontroller.internal.cache.objectcache.ClassificationEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.ClassificationSchemeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.ClassificationSchemeEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.CountryAttributeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.CountryAttributeEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.CurrencyAttributeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.CurrencyAttributeEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.FactorAttributeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.FactorAttributeEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.FactorRiskModelCache;
import com.teltavo.datacontroller.internal.cache.objectcache.FactorRiskModelEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.PortfolioCache;
import com.teltavo.datacontroller.internal.cache.objectcache.PortfolioEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveSetClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveSetWithRestrictSetClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveWithRestrictSetClosure;
import com.teltavo.datacontroller.internal.transaction.Transactional;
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
import com.google.inject.Inject;

import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.joda.time.LocalDate;

@Transactional
@ThreadSafe
public class ModelObjectCache implements IModelObjectCache
{
    /**
     * Guice sets these private fields by reflection after construction; with no constructor, tests
     * must go through an injector or set the fields reflectively.
     */
    @Inject
    private AttributeCache attributeCache;
    @Inject
    private AttributeEntityCache attributeEntityCache;
    @Inject
    private PortfolioCache portfolioCache;
    @Inject
    private ClassificationCache classificationCache;
    @Inject
    private ClassificationEntityCache classificationEntityCache;
    @Inject
    private ClassificationSchemeCache classificationSchemeCache;
    @Inject
    private ClassificationSchemeEntityCache classificationSchemeEntityCache;
    /**
     * Currency, factor and country attributes each get an object delegate and an entity delegate
     * distinct from attributeCache and attributeEntityCache, even though their entity lookups also
     * return AttributeEntity.
     */
    @Inject
    private CurrencyAttributeCache currencyAttributeCache;
    @Inject
    private FactorRiskModelCache factorRiskModelCache;
    @Inject
    private FactorRiskModelEntityCache factorRiskModelEntityCache;
    @Inject
    private FactorAttributeCache factorAttributeCache;
    @Inject
    private FactorAttributeEntityCache factorAttributeEntityCache;
    @Inject
    private CountryAttributeCache countryAttributeCache;
    @Inject
    private CountryAttributeEntityCache countryAttributeEntityCache;
    /**
     * Declared after the country delegates but paired with currencyAttributeCache above;
     * clearCache still reaches it.
     */
    @Inject
    private CurrencyAttributeEntityCache currencyAttributeEntityCache;
    /**
     * Backs getPortfolioEntity, while portfolioCache backs getPortfolio; clearCache empties each
     * separately.
     */
    @Inject
    private PortfolioEntityCache portfolioEntityCache;


    /**
     * Clears each of the sixteen delegates once, in declaration order; a delegate added as a field
     * must also be added here, or this method will not clear it. If one delegate's clearCache
     * throws, the delegates after it are left uncleared.
     */
    public void clearCache() {
      this.attributeCache.clearCache();
      this.attributeEntityCache.clearCache();
      this.portfolioCache.clearCache();
      this.classificationCache.clearCache();
      this.classificationEntityCache.clearCache();
      this.classificationSchemeCache.clearCache();
      this.classificationSchemeEntityCache.clearCache();
      this.currencyAttributeCache.clearCache();
      this.factorRiskModelCache.clearCache();
      this.factorRiskModelEntityCache.clearCache();
      this.factorAttributeCache.clearCache();
      this.factorAttributeEntityCache.clearCache();
      this.countryAttributeCache.clearCache();
      this.countryAttributeEntityCache.clearCache();
      this.currencyAttributeEntityCache.clearCache();
      this.portfolioEntityCache.clearCache();
    }

    /**
     * Forwards to attributeCache alone; none of the other fifteen delegates receives a shutdown
     * call from this class.
     */
    public void shutdown() {
      this.attributeCache.shutdown();
    }

    /**
     * Both closures pass through untouched, and attributeCache decides whether either is invoked.
     */
    public Attribute<?> getAttribute(CacheKey key, RetrieveClosure<Attribute<?>> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials) {
      return this.attributeCache.getAttribute(key, retrieveClosure, entityClosure, credentials);
    }

    /**
     * Restrict-set variant forwarded to the same attributeCache, keeping restrictSet in second
     * position as in the interface.
     */
    public Attribute<?> getAttribute(CacheKey key, Set<Asset> restrictSet, RetrieveWithRestrictSetClosure<Attribute<?>> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials) {
      return this.attributeCache.getAttribute(key, restrictSet, retrieveClosure, entityClosure, credentials);
    }

    /**
     * Bulk form keyed by attribute names and date; the restrict set and set-returning closures go
     * to attributeCache unchanged, and its Set is returned by reference.
     */
    public Set<Attribute<?>> getAttributes(Set<String> attrNames, LocalDate date, Set<Asset> restrictSet, RetrieveSetWithRestrictSetClosure<Attribute<?>> retrieveClosure, RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> entitiesClosure, IUserCredentials credentials) {
      return this.attributeCache.getAttributes(attrNames, date, restrictSet, retrieveClosure, entitiesClosure, credentials);
    }

    public Set<Attribute<?>> getAttributes(Set<String> attrNames, LocalDate date, RetrieveSetClosure<Attribute<?>> retrieveSetClosure, RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> entitiesClosure, IUserCredentials credentials) {
      return this.attributeCache.getAttributes(attrNames, date, retrieveSetClosure, entitiesClosure, credentials);
    }

    /**
     * The parameter is named closure here rather than retrieveClosure, but it is the same
     * object-yielding closure in the same position.
     */
    public AbstractPortfolio getPortfolio(CacheKey key, RetrieveClosure<AbstractPortfolio> closure, RetrieveClosure<AuthorizedEntity<PortfolioEntity>> entityClosure, IUserCredentials credentials) {
      return this.portfolioCache.getPortfolio(key, closure, entityClosure, credentials);
    }

    /**
     * Served by portfolioEntityCache, not portfolioCache, so entity and portfolio lookups with one
     * key reach different delegates.
     */
    public PortfolioEntity getPortfolioEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<PortfolioEntity>> retrieveClosure, IUserCredentials credentials) {
      return this.portfolioEntityCache.getPortfolioEntity(key, retrieveClosure, credentials);
    }

    public Classification getClassification(CacheKey key, RetrieveClosure<Classification> retrieveClosure, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> entityClosure, IUserCredentials credentials) {
      return this.classificationCache.getClassification(key, retrieveClosure, entityClosure, credentials);
    }

    /**
     * restrictSet may be null per the annotation and is forwarded without a null check, leaving
     * null handling to classificationCache.
     */
    public Classification getClassification(CacheKey key, @Nullable Set<Asset> restrictSet, RetrieveWithRestrictSetClosure<Classification> retrieveClosure, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> entityClosure, IUserCredentials credentials) {
      return this.classificationCache.getClassification(key, restrictSet, retrieveClosure, entityClosure, credentials);
    }

    /**
     * Object lookup for schemes; its entity counterpart getClassificationSchemeEntity, further
     * down, is served by classificationSchemeEntityCache.
     */
    public ClassificationScheme getClassificationScheme(CacheKey key, RetrieveClosure<ClassificationScheme> retrieveClosure, RetrieveClosure<AuthorizedEntity<ClassificationSchemeEntity>> entityClosure, IUserCredentials credentials) {
      return this.classificationSchemeCache.getClassificationScheme(key, retrieveClosure, entityClosure, credentials);
    }

    public CurrencyAttribute getCurrencyAttribute(CacheKey key, RetrieveClosure<CurrencyAttribute> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials) {
      return this.currencyAttributeCache.getCurrencyAttribute(key, retrieveClosure, entityClosure, credentials);
    }

    /**
     * riskModelClosure fills the entity-closure role for risk models, yielding the
     * AuthorizedEntity of a FactorRiskModelEntity.
     */
    public FactorRiskModel getFactorRiskModel(CacheKey key, RetrieveClosure<FactorRiskModel> retrieveClosure, RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> riskModelClosure, IUserCredentials credentials) {
      return this.factorRiskModelCache.getFactorRiskModel(key, retrieveClosure, riskModelClosure, credentials);
    }

    public FactorRiskModel getFactorRiskModel(CacheKey key, Set<Asset> restrictSet, RetrieveWithRestrictSetClosure<FactorRiskModel> retrieveClosure, RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> riskModelClosure, IUserCredentials credentials) {
      return this.factorRiskModelCache.getFactorRiskModel(key, restrictSet, retrieveClosure, riskModelClosure, credentials);
    }

    public FactorAttribute getFactorAttribute(CacheKey key, RetrieveClosure<FactorAttribute> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials) {
      return this.factorAttributeCache.getFactorAttribute(key, retrieveClosure, entityClosure, credentials);
    }

    /**
     * Calls the delegate's generic get method, whereas every other entity lookup calls a method
     * named for its type; the arguments are still key, closure and credentials.
     */
    public AttributeEntity getFactorAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials) {
      return this.factorAttributeEntityCache.get(key, retrieveClosure, credentials);
    }

    /**
     * The final modifier only stops reassignment of the parameter inside this method; it has no
     * effect on callers.
     */
    public CountryAttribute<?> getCountryAttribute(CacheKey key, final RetrieveClosure<CountryAttribute<?>> retrieveClosure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials) {
      return this.countryAttributeCache.getCountryAttribute(key, retrieveClosure, entityClosure, credentials);
    }

    /**
     * Base attribute entities come from attributeEntityCache; currency, factor and country
     * attribute entities use their own delegates.
     */
    public AttributeEntity getAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials) {
      return this.attributeEntityCache.getAttributeEntity(key, retrieveClosure, credentials);
    }

    public ClassificationEntity getClassificationEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> retrieveClosure, IUserCredentials credentials) {
      return this.classificationEntityCache.getClassificationEntity(key, retrieveClosure, credentials);
    }

    public ClassificationSchemeEntity getClassificationSchemeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<ClassificationSchemeEntity>> retrieveClosure, IUserCredentials credentials) {
      return this.classificationSchemeEntityCache.getClassificationSchemeEntity(key, retrieveClosure, credentials);
    }

    public AttributeEntity getCountryAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials) {
      return this.countryAttributeEntityCache.getCountryAttributeEntity(key, retrieveClosure, credentials);
    }

    public AttributeEntity getCurrencyAttributeEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<AttributeEntity>> retrieveClosure, IUserCredentials credentials) {
      return this.currencyAttributeEntityCache.getCurrencyAttributeEntity(key, retrieveClosure, credentials);
    }

    /**
     * The interface name getRiskModelEntity maps onto the delegate's getFactorRiskModelEntity on
     * factorRiskModelEntityCache.
     */
    public FactorRiskModelEntity getRiskModelEntity(CacheKey key, RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> retrieveClosure, IUserCredentials credentials) {
      return this.factorRiskModelEntityCache.getFactorRiskModelEntity(key, retrieveClosure, credentials);
    }
}
