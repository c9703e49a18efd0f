/*
 * Presents one IDataController that sends each domain call to one of twenty-five per-domain
 * fields, and the constructor binds each field either to the injected delegate dc itself or to a
 * caching decorator built around dc. Nine of the bindings are CachingDataController* decorators:
 * attributes, classifications, classification schemes, currency attributes, factor risk models,
 * trading calendars, portfolios, factor attributes and country attributes. Each decorator is given
 * dc and the one shared IModelObjectCache, and the other sixteen fields hold dc directly. Outside
 * the constructor, the class uses the cache only in clearCaches, which empties dc's caches and
 * then the shared cache, and in shutdownCachingSubsystem. Context handling and data-source checks
 * go straight to dc, and this class adds no logic of its own to any forwarded call.
 */
package com.teltavo.datacontroller.internal;

import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.datacontroller.CachingDataControllerAttribute;
import com.teltavo.datacontroller.internal.cache.datacontroller.CachingDataControllerClassification;
import com.teltavo.datacontroller.internal.cache.datacontroller.CachingDataControllerClassificationScheme;
import com.teltavo.datacontroller.internal.cache.datacontroller.CachingDataControllerCountryAttribute;
import com.teltavo.datacontroller.internal.cache.datacontroller.CachingDataControllerCurrencyAttribute;
import com.teltavo.datacontroller.internal.cache.datacontroller.CachingDataControllerFactorAttribute;
import com.teltavo.datacontroller.internal.cache.datacontroller.CachingDataControllerFactorRiskModel;
import com.teltavo.datacontroller.internal.cache.datacontroller.CachingDataControllerPortfolio;
import com.teltavo.datacontroller.internal.cache.datacontroller.CachingDataControllerTradingCalendar;
import com.teltavo.event.Event;
import com.teltavo.event.EventPriority;
import com.teltavo.event.EventType;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.entity.IDataControllerAccount;
import com.teltavo.idatacontroller.entity.IDataControllerAsset;
import com.teltavo.idatacontroller.entity.IDataControllerAttribute;
import com.teltavo.idatacontroller.entity.IDataControllerAttributeTimeSeriesMetadata;
import com.teltavo.idatacontroller.entity.IDataControllerClassification;
import com.teltavo.idatacontroller.entity.IDataControllerClassificationScheme;
import com.teltavo.idatacontroller.entity.IDataControllerCorporateAction;
import com.teltavo.idatacontroller.entity.IDataControllerCountry;
import com.teltavo.idatacontroller.entity.IDataControllerCountryAttribute;
import com.teltavo.idatacontroller.entity.IDataControllerCurrency;
import com.teltavo.idatacontroller.entity.IDataControllerCurrencyAttribute;
import com.teltavo.idatacontroller.entity.IDataControllerEvent;
import com.teltavo.idatacontroller.entity.IDataControllerFactorAttribute;
import com.teltavo.idatacontroller.entity.IDataControllerFactorRiskModel;
import com.teltavo.idatacontroller.entity.IDataControllerFundOfFunds;
import com.teltavo.idatacontroller.entity.IDataControllerGroup;
import com.teltavo.idatacontroller.entity.IDataControllerHistoricalStressTestingEvent;
import com.teltavo.idatacontroller.entity.IDataControllerLastKnownIdentifier;
import com.teltavo.idatacontroller.entity.IDataControllerPortfolio;
import com.teltavo.idatacontroller.entity.IDataControllerStrategy;
import com.teltavo.idatacontroller.entity.IDataControllerTag;
import com.teltavo.idatacontroller.entity.IDataControllerTask;
import com.teltavo.idatacontroller.entity.IDataControllerTradingCalendar;
import com.teltavo.idatacontroller.entity.IDataControllerUser;
import com.teltavo.idatacontroller.entity.IDataControllerVersion;
import com.teltavo.idatacontroller.enums.AssetType;
import com.teltavo.idatacontroller.enums.Role;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.idatacontroller.model.User;
import com.teltavo.model.ApiSchemaVersion;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.Account;
import com.teltavo.model.account.PortfolioDefaults;
import com.teltavo.model.account.PortfolioEntity;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.attribute.TimeSeries;
import com.teltavo.model.classification.BucketizedClassificationInput;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationBuilderInput;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.CombinedClassificationInput;
import com.teltavo.model.classification.entity.ClassificationEntity;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.corporateaction.CorporateAction;
import com.teltavo.model.country.Country;
import com.teltavo.model.country.CountryAttribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.dependencytree.TaskNode;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorCovariances;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;
import com.teltavo.model.riskmodel.SpecificCovariance;
import com.teltavo.model.strategy.Constraint;
import com.teltavo.model.strategy.LocalUniverse;
import com.teltavo.model.strategy.Objective;
import com.teltavo.model.strategy.ObjectiveTerm;
import com.teltavo.model.strategy.ObjectiveTermValue;
import com.teltavo.model.strategy.Strategy;
import com.teltavo.model.strategy.StrategyOptions;
import com.teltavo.model.stress.HistoricalStressTestingEvent;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.PeriodAssetData;
import com.teltavo.model.task.PeriodCompositeAssetData;
import com.teltavo.model.task.PeriodEntityData;
import com.teltavo.model.task.PeriodSummaryData;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskInstanceResult;
import com.teltavo.model.task.TaskInstanceStatus;
import com.teltavo.model.task.TaskRunInfo;
import com.teltavo.model.task.TaskType;
import com.teltavo.model.view.AttributeViewSummary;
import com.teltavo.model.view.ClassificationSchemeViewSummary;
import com.teltavo.model.view.ClassificationViewSummary;
import com.teltavo.model.view.CountryAttributeViewSummary;
import com.teltavo.model.view.CurrencyAttributeViewSummary;
import com.teltavo.model.view.FactorAttributeViewSummary;
import com.teltavo.model.view.FactorRiskModelViewSummary;
import com.teltavo.model.view.PortfolioViewSummary;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.EventBus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Caching Data Controller is used to cache models throughout an application runtime
 */
public final class CachingDataController implements IDataController
{
  // Model object cache
  private final IModelObjectCache cache;

  // Data controller delegate implementation service
  private final IDataController dc;

  // Data controller caching decorators
  private final IDataControllerAsset cdcAsset;
  /**
   * Holds a CachingDataControllerAttribute built over dc and the shared cache. Attribute entities,
   * values, access models, aliases, time series and view summaries all reach dc through this
   * decorator, including the save and delete calls.
   */
  private final IDataControllerAttribute cdcAttribute;
  /**
   * Holds a CachingDataControllerClassification over dc and the shared cache. The bucketized,
   * combined and builder classification inputs also travel through it.
   */
  private final IDataControllerClassification cdcClassification;
  /**
   * Holds a CachingDataControllerClassificationScheme over dc and the shared cache. It also serves
   * the merged-scheme lookup and the scheme date-range query.
   */
  private final IDataControllerClassificationScheme cdcClassificationScheme;
  /**
   * Bound to dc itself, so currency lookups skip the caching layer. Currency attributes, in the
   * next field, go through a decorator instead.
   */
  private final IDataControllerCurrency cdcCurrency;
  /**
   * Holds a CachingDataControllerCurrencyAttribute over dc and the shared cache. It also carries
   * getCurrencyAttributeTimeSeriesData.
   */
  private final IDataControllerCurrencyAttribute cdcCurrencyAttribute;
  /**
   * Holds a CachingDataControllerFactorRiskModel over dc and the shared cache. Besides models, it
   * carries factor exposures, variances, covariances, specific risks and factor names. It also
   * handles getModelsReferencingAttribute, even though that query is keyed by an attribute name.
   */
  private final IDataControllerFactorRiskModel cdcFactorRiskModel;
  /**
   * Holds a CachingDataControllerTradingCalendar over dc and the shared cache. Only the three
   * trading-date and model-family methods near the end of the class use it.
   */
  private final IDataControllerTradingCalendar cdcTradingCalendar;
  /**
   * Holds a CachingDataControllerFactorAttribute over dc and the shared cache. It also carries
   * getFactorAttributeTimeSeriesData and the factor attribute view summaries.
   */
  private final IDataControllerFactorAttribute cdcFactorAttribute;
  /**
   * Holds a CachingDataControllerPortfolio over dc and the shared cache. Reference-value time
   * series, user returns, defaults and access models all pass through it, as well as portfolio
   * data itself.
   */
  private final IDataControllerPortfolio cdcPortfolio;
  /**
   * Bound to dc itself. Only getFunds and the two createCompositeFrom methods use this field.
   */
  private final IDataControllerFundOfFunds cdcFundOfFunds;
  /**
   * Bound to dc itself, so tag reads and writes are not routed through any cache-holding object
   * from this class.
   */
  private final IDataControllerTag cdcTag;
  /**
   * Bound to dc itself. It backs the largest group of methods here: tasks, task instances, result
   * data, run info and dependency trees, none of which touch a caching decorator.
   */
  private final IDataControllerTask cdcTask;
  /**
   * Bound to dc itself. Country attributes, in the next field, do go through a decorator.
   */
  private final IDataControllerCountry cdcCountry;
  /**
   * Holds a CachingDataControllerCountryAttribute over dc and the shared cache.
   */
  private final IDataControllerCountryAttribute cdcCountryAttribute;
  /**
   * Bound to dc itself. It handles single, bulk and custom corporate-action calls.
   */
  private final IDataControllerCorporateAction cdcCorporateAction;
  /**
   * Bound to dc itself. The portfolio reference-value series, which also returns
   * AttributeTimeSeriesMetadata, uses the portfolio decorator instead of this field.
   */
  private final IDataControllerAttributeTimeSeriesMetadata cdcAttributeTimeSeriesMetadata;
  /**
   * Bound to dc itself and used only by getSchemaVersion.
   */
  private final IDataControllerVersion cdcVersion;
  /**
   * Bound to dc itself. It handles user records, passwords and default access models.
   */
  private final IDataControllerUser cdcUser;
  /**
   * Bound to dc itself, for historical stress-testing events.
   */
  private final IDataControllerHistoricalStressTestingEvent cdcStressTestEvent;
  /**
   * Bound to dc itself, for group membership and group managers.
   */
  private final IDataControllerGroup cdcGroup;
  /**
   * Bound to dc itself. It handles saving, paging and deleting task-instance events.
   */
  private final IDataControllerEvent cdcEvent;
  /**
   * Bound to dc itself. It handles strategies together with their options, universes, objectives,
   * objective terms and constraints.
   */
  private final IDataControllerStrategy cdcStrategy;
  /**
   * Bound to dc itself, so account headers, names and tags come straight from the delegate.
   */
  private final IDataControllerAccount cdcAccount;
  /**
   * Bound to dc itself. getLastKnownIdentifiers returns attributes, but it does not pass through
   * the attribute decorator.
   */
  private final IDataControllerLastKnownIdentifier cdcLastKnownIdentifier;

  /**
   * Receives the delegate, the shared model object cache and an event bus through injection. It
   * builds the nine decorators from the first two and registers this instance with the bus.
   */
  @Inject
  public CachingDataController(final IDataController dc, final IModelObjectCache modelObjectCache, final EventBus eventBus)
  {
    // Runs only Object's constructor, since the class extends nothing and implements only an
    // interface.
    super();

    // reference the model object cache
    this.cache = modelObjectCache;

    // register listeners
    eventBus.register(this);

    // bind decorators to delegate
    this.dc = dc;
    // Fields typed by a single per-domain interface can hold dc directly only because
    // IDataController is a subtype of each of those interfaces. These assignments stop compiling
    // if that relationship changes.
    this.cdcAccount = dc;
    // Asset calls stay on dc, even the future-asset lookup that returns an Attribute.
    this.cdcAsset = dc;
    // Each decorator receives the same dc and the same cache reference. As a result, clearCaches
    // and shutdownCachingSubsystem act on the one cache object that all nine decorators were
    // handed.
    this.cdcAttribute = new CachingDataControllerAttribute(dc, cache);
    // The classification decorator is built from the same pair as the attribute decorator above.
    this.cdcClassification = new CachingDataControllerClassification(dc, cache);
    // The scheme decorator also shares this dc and cache with the others.
    this.cdcClassificationScheme = new CachingDataControllerClassificationScheme(dc, cache);
    // Currencies are bound to the raw delegate, unlike currency attributes on the next line.
    this.cdcCurrency = dc;
    // Currency attribute reads and writes get a decorator, with the same shared cache.
    this.cdcCurrencyAttribute = new CachingDataControllerCurrencyAttribute(dc, cache);
    // The risk model decorator later serves covariance and exposure calls as well as model
    // headers.
    this.cdcFactorRiskModel = new CachingDataControllerFactorRiskModel(dc, cache);
    // The trading calendar decorator is given the same dc and cache as the rest.
    this.cdcTradingCalendar = new CachingDataControllerTradingCalendar (dc, cache);

    // Portfolios get a decorator; fund-of-funds work on the next line does not.
    this.cdcPortfolio = new CachingDataControllerPortfolio(dc, cache);
    // Fund-of-funds calls reach dc with no wrapper.
    this.cdcFundOfFunds = dc;
    // Tag calls reach dc with no wrapper.
    this.cdcTag = dc;
    // Task calls, the bulk of the interface, reach dc with no wrapper.
    this.cdcTask = dc;
    // Factor attributes get their own decorator, separate from the factor risk model decorator.
    this.cdcFactorAttribute = new CachingDataControllerFactorAttribute(dc, cache);
    // Country lookups reach dc with no wrapper.
    this.cdcCountry = dc;
    // Country attributes get a decorator built from the same dc and cache.
    this.cdcCountryAttribute = new CachingDataControllerCountryAttribute(dc, cache);
    // Corporate actions reach dc with no wrapper.
    this.cdcCorporateAction = dc;
    // Attribute time-series metadata reaches dc with no wrapper.
    this.cdcAttributeTimeSeriesMetadata = dc;
    // The schema version reaches dc with no wrapper.
    this.cdcVersion = dc;
    // User calls reach dc with no wrapper.
    this.cdcUser = dc;
    // Stress-test events reach dc with no wrapper.
    this.cdcStressTestEvent = dc;
    // Group calls reach dc with no wrapper.
    this.cdcGroup = dc;
    // Event calls reach dc with no wrapper.
    this.cdcEvent = dc;
    // Strategy calls reach dc with no wrapper.
    this.cdcStrategy = dc;
    // Last-known identifiers reach dc with no wrapper. This completes the twenty-five per-domain
    // fields.
    this.cdcLastKnownIdentifier = dc;
  }

  /**
   * Sets the context on dc only. None of the decorators is handed the context here; they were
   * constructed around this same dc object.
   */
  @Override
  public void setContext(final IDataControllerContext context)
  {
    // Forwarded unchanged, so a null context reaches dc exactly as given.
    dc.setContext(context);
  }

  /**
   * Reads the context back from dc, so it reflects whatever was last set on dc, whether through
   * this class or directly.
   */
  @Override
  public IDataControllerContext getContext()
  {
    // Nothing is stored here, so there is no separate copy that could drift from dc.
    return dc.getContext();
  }

  /**
   * Answered by dc alone. The shared cache plays no part, so a true result says nothing about what
   * the cache holds.
   */
  @Override
  public boolean isDataSourceValid()
  {
    // Plain delegation; any exception dc raises reaches the caller.
    return dc.isDataSourceValid();
  }

  /**
   * Empties two layers in order: first dc's own caches, then the shared model object cache that
   * the nine decorators were given. Both steps are needed because domains bound directly to dc
   * never pass through an object that received the shared cache.
   */
  @Override
  public void clearCaches()
  {
    // If this call throws, the next line is skipped and the shared cache keeps its entries.
    dc.clearCaches();
    // Clears the single cache object, which empties it for all nine decorators at once.
    cache.clearCache();
  }

  /**
   * Shuts down only the shared cache. dc is untouched, and the decorators still hold the same
   * cache reference afterwards.
   */
  public void shutdownCachingSubsystem()
  {
    // Delegates to the cache's own shutdown; this class adds no state change of its own.
    cache.shutdown();
  }

  /**
   * The asset methods start here. cdcAsset is dc itself, so each call is a plain pass-through and
   * nothing is cached at this layer.
   */
  @Override
  public Asset getAsset(final String name)
  {
    // The asset name goes to dc unchanged, including null or empty values.
    return cdcAsset.getAsset(name);
  }

  /**
   * Returns dc's sorted set as is; this class makes no copy.
   */
  @Override
  public SortedSet<Asset> getAssetSet()
  {
    return cdcAsset.getAssetSet();
  }

  /**
   * The unsorted variant also comes straight from dc.
   */
  @Override
  public Set<Asset> getUnsortedAssetSet()
  {
    return cdcAsset.getUnsortedAssetSet();
  }

  /**
   * Selected by an AssetType argument. The wildcard return type lets dc hand back a set of an
   * Asset subtype.
   */
  @Override
  public SortedSet<? extends Asset> getAssetSet(final AssetType type)
  {
    // The type is passed through; this class does no filtering.
    return cdcAsset.getAssetSet(type);
  }

  /**
   * The single-asset save goes to dc with no cache involvement.
   */
  @Override
  public void saveAsset(final Asset entity)
  {
    cdcAsset.saveAsset(entity);
  }

  /**
   * The bulk save accepts any Asset subtype set and passes it on whole.
   */
  @Override
  public void saveAssetSet(final Set<? extends Asset> entities)
  {
    cdcAsset.saveAssetSet(entities);
  }

  /**
   * Both old and new names go to dc as given; this class does no checking of its own.
   */
  @Override
  public void renameAsset(final String oldName, final String newName)
  {
    cdcAsset.renameAsset(oldName, newName);
  }

  /**
   * Deletes by name through dc.
   */
  @Override
  public void deleteAsset(final String name)
  {
    cdcAsset.deleteAsset(name);
  }

  /**
   * Date-range overload of getAssetSet. Both bounds pass through unchanged, so their order is for
   * dc to handle.
   */
  @Override
  public SortedSet<Asset> getAssetSet(final LocalDate startDate, final LocalDate endDate)
  {
    return cdcAsset.getAssetSet(startDate, endDate);
  }

  /**
   * The primary symbol name and description are read from dc separately.
   */
  @Override
  public String getPrimarySymbolName()
  {
    return cdcAsset.getPrimarySymbolName();
  }

  @Override
  public String getPrimarySymbolDesc()
  {
    return cdcAsset.getPrimarySymbolDesc();
  }

  /**
   * The name and description are saved together in one call.
   */
  @Override
  public void savePrimarySymbolInfo(String name, String desc)
  {
    cdcAsset.savePrimarySymbolInfo(name, desc);
  }

  /**
   * Answers for a single date through dc.
   */
  @Override
  public Set<String> getPrimarySymbolsForDate(LocalDate date)
  {
    return cdcAsset.getPrimarySymbolsForDate(date);
  }

  /**
   * Checks one symbol on one date; this class holds no cached answer.
   */
  @Override
  public boolean isMarketAssetLive(String primarySymbol, LocalDate date)
  {
    return cdcAsset.isMarketAssetLive(primarySymbol, date);
  }

  /**
   * Batch form of the liveness check. dc returns a set of strings rather than a per-symbol
   * boolean.
   */
  @Override
  public Set<String> areMarketAssetLive(Set<String> symbols, LocalDate date)
  {
    return cdcAsset.areMarketAssetLive(symbols, date);
  }

  /**
   * Attribute methods from here on go through the CachingDataControllerAttribute decorator rather
   * than straight to dc.
   */
  @Override
  public AttributeEntity getAttributeEntity(final String name)
  {
    return cdcAttribute.getAttributeEntity(name);
  }

  /**
   * Returns the decorator's entity set unchanged.
   */
  @Override
  public Set<AttributeEntity> getAttributeEntities()
  {
    return cdcAttribute.getAttributeEntities();
  }

  /**
   * Grouped by owner in a Guava Multimap, so one key can map to several entities.
   */
  @Override
  public Multimap<String, AttributeEntity> getAttributeEntitiesByOwner()
  {
    return cdcAttribute.getAttributeEntitiesByOwner();
  }

  /**
   * Same shape as the owner grouping, but keyed by group.
   */
  @Override
  public Multimap<String, AttributeEntity> getAttributeEntitiesByGroup()
  {
    return cdcAttribute.getAttributeEntitiesByGroup();
  }

  /**
   * Looks up one attribute from a header object. The restrictSet overload below passes its asset
   * set through unchanged.
   */
  @Override
  public Attribute<?> getAttribute(final Attribute<?> entityHeader)
  {
    return cdcAttribute.getAttribute(entityHeader);
  }

  /**
   * The restrictSet is given to the decorator as is; this class does no filtering by asset.
   */
  @Override
  public Attribute<?> getAttribute(final Attribute<?> entityHeader, final Set<Asset> restrictSet)
  {
    return cdcAttribute.getAttribute(entityHeader, restrictSet);
  }

  /**
   * Name-and-date overload that resolves the same kind of attribute without a header object.
   */
  @Override
  public Attribute<?> getAttribute(final String name, final LocalDate date)
  {
    return cdcAttribute.getAttribute(name, date);
  }

  /**
   * Adds an asset restriction to the name-and-date lookup.
   */
  @Override
  public Attribute<?> getAttribute(final String name, final LocalDate date, final Set<Asset> restrictSet)
  {
    return cdcAttribute.getAttribute(name, date, restrictSet);
  }

  /**
   * Lists attribute headers for a name within a date range.
   */
  @Override
  public SortedSet<Attribute<?>> getAttributeHeaders(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcAttribute.getAttributeHeaders(name, startDate, endDate);
  }

  /**
   * Lists attribute headers selected by tag rather than name, over a date range.
   */
  @Override
  public SortedSet<Attribute<?>> getAttributeHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcAttribute.getAttributeHeadersForTag(tag, startDate, endDate);
  }

  /**
   * Returns only the dates, sorted, for a name within a range.
   */
  @Override
  public SortedSet<LocalDate> getAttributeDates(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcAttribute.getAttributeDates(name, startDate, endDate);
  }

  /**
   * Returns all attribute names, sorted, with no date filter.
   */
  @Override
  public SortedSet<String> getAttributeNames()
  {
    return cdcAttribute.getAttributeNames();
  }

  /**
   * The active-names variant is limited to a start and end date.
   */
  @Override
  public SortedSet<String> getActiveAttributeNames(final LocalDate startDate, final LocalDate endDate)
  {
    return cdcAttribute.getActiveAttributeNames(startDate, endDate);
  }

  /**
   * Attribute names for one tag, sorted.
   */
  @Override
  public SortedSet<String> getAttributeNamesForTag(final Tag tag)
  {
    return cdcAttribute.getAttributeNamesForTag(tag);
  }

  /**
   * Combines the tag and active-date filters in one decorator call.
   */
  @Override
  public SortedSet<String> getActiveAttributeNamesForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcAttribute.getActiveAttributeNamesForTag(tag, startDate, endDate);
  }

  /**
   * Reverse lookup from an attribute name to its tags.
   */
  @Override
  public Set<Tag> getTagsForAttributeName(final String name)
  {
    return cdcAttribute.getTagsForAttributeName(name);
  }

  /**
   * The assets carrying a named attribute over a date range.
   */
  @Override
  public SortedSet<Asset> getAttributeAssets(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcAttribute.getAttributeAssets(name, startDate, endDate);
  }

  /**
   * Writes go through the same decorator as reads. Calling dc here instead would skip whatever the
   * decorator does around the write.
   */
  @Override
  public void saveAttribute(final Attribute<?> entity)
  {
    cdcAttribute.saveAttribute(entity);
  }

  /**
   * The bulk save accepts any Attribute subtype set.
   */
  @Override
  public void saveAttributeSet(final Set<? extends Attribute<?>> entities)
  {
    cdcAttribute.saveAttributeSet(entities);
  }

  /**
   * Adds the set of attribute names to be treated as sparse; both sets go on unchanged.
   */
  @Override
  public void saveAttributeSet(final Set<? extends Attribute<?>> entities, final Set<String> sparseAttributesNames)
  {
    cdcAttribute.saveAttributeSet(entities, sparseAttributesNames);
  }

  /**
   * Encryption overload; the EncryptionType is handed to the decorator untouched.
   */
  @Override
  public void saveAttribute(final Attribute<?> entity, final EncryptionType encryption)
  {
    cdcAttribute.saveAttribute(entity, encryption);
  }

  /**
   * Adds an updateOnly flag alongside the encryption type.
   */
  @Override
  public void saveAttribute(final Attribute<?> entity, final boolean updateOnly, final EncryptionType encryption)
  {
    cdcAttribute.saveAttribute(entity, updateOnly, encryption);
  }

  /**
   * Bulk save with one encryption type for the whole set.
   */
  @Override
  public void saveAttributeSet(final Set<? extends Attribute<?>> entities, final EncryptionType encryption)
  {
    cdcAttribute.saveAttributeSet(entities, encryption);
  }

  /**
   * Bulk save combining encryption and the sparse-name set.
   */
  @Override
  public void saveAttributeSet(final Set<? extends Attribute<?>> entities, final EncryptionType encryption, Set<String> sparseAttributesNames)
  {
    cdcAttribute.saveAttributeSet(entities, encryption, sparseAttributesNames);
  }

  /**
   * Renames through the decorator, so the rename follows the same path as the attribute's reads.
   */
  @Override
  public void renameAttribute(final String oldName, final String newName)
  {
    cdcAttribute.renameAttribute(oldName, newName);
  }

  /**
   * Removes a single date of the named attribute.
   */
  @Override
  public void deleteAttribute(final String name, final LocalDate date)
  {
    cdcAttribute.deleteAttribute(name, date);
  }

  /**
   * Removes the named attribute with no date argument.
   */
  @Override
  public void deleteAttribute(final String name)
  {
    cdcAttribute.deleteAttribute(name);
  }

  /**
   * Bulk read of several names for one date.
   */
  @Override
  public Set<Attribute<?>> getAttributes(final Set<String> names, final LocalDate date)
  {
    return cdcAttribute.getAttributes(names, date);
  }

  /**
   * Bulk read for one date with an asset restriction.
   */
  @Override
  public Set<Attribute<?>> getAttributes(final Set<String> names, final LocalDate date, final Set<Asset> restrictSet)
  {
    return cdcAttribute.getAttributes(names, date, restrictSet);
  }

  /**
   * Filters attribute names by UnitType.
   */
  @Override
  public SortedSet<String> getAttributeNamesForUnitType(final UnitType unitType)
  {
    return cdcAttribute.getAttributeNamesForUnitType(unitType);
  }

  /**
   * Returns a map of encryption types for the requested names, keyed by String.
   */
  @Override
  public Map<String, EncryptionType> areAttributesEncrypted(final Set<String> attributeNames)
  {
    return cdcAttribute.areAttributesEncrypted(attributeNames);
  }

  /**
   * Single-name form of the encryption check.
   */
  @Override
  public EncryptionType isAttributeEncrypted(final String attributeName)
  {
    return cdcAttribute.isAttributeEncrypted(attributeName);
  }

  /**
   * Creates the entity record only; there is no access model in this overload.
   */
  @Override
  public void createAttributeEntity(final AttributeEntity attributeEntity)
  {
    cdcAttribute.createAttributeEntity(attributeEntity);
  }

  /**
   * Existence check by name; the result is a primitive boolean.
   */
  @Override
  public boolean attributeExists(final String name)
  {
    return cdcAttribute.attributeExists(name);
  }

  /**
   * Creates the entity with an access model.
   */
  @Override
  public void createAttributeEntity(final AttributeEntity attributeEntity, final AccessModel accessModel)
  {
    cdcAttribute.createAttributeEntity(attributeEntity, accessModel);
  }

  /**
   * Creates the entity with both an access model and an encryption type.
   */
  @Override
  public void createAttributeEntity(final AttributeEntity attributeEntity, final AccessModel accessModel, EncryptionType encryptionType)
  {
    cdcAttribute.createAttributeEntity(attributeEntity, accessModel, encryptionType);
  }

  /**
   * Map overload pairing each attribute with its access model. It is told apart from the Set
   * overloads by its parameter type.
   */
  @Override
  public void saveAttributeSet(final Map<? extends Attribute<?>, AccessModel> entities)
  {
    cdcAttribute.saveAttributeSet(entities);
  }

  /**
   * Replaces the access model stored for one attribute name.
   */
  @Override
  public void saveAttributeAccessModel(final String attributeName, final AccessModel sharingModel)
  {
    cdcAttribute.saveAttributeAccessModel(attributeName, sharingModel);
  }

  /**
   * Reads the access model for one attribute name.
   */
  @Override
  public AccessModel getAttributeAccessModel(final String attributeName)
  {
    return cdcAttribute.getAttributeAccessModel(attributeName);
  }

  /**
   * Returns a boxed Boolean unchanged. If the decorator ever returns null, a caller that unboxes
   * it will throw.
   */
  @Override
  public Boolean userCanWriteAttributeAccessModel(final String name)
  {
    return cdcAttribute.userCanWriteAttributeAccessModel(name);
  }

  /**
   * Write-permission check, also returned as a boxed Boolean.
   */
  @Override
  public Boolean userCanWriteAttribute(final String name)
  {
    return cdcAttribute.userCanWriteAttribute(name);
  }

  /**
   * The attribute names a given user can see, sorted.
   */
  @Override
  public SortedSet<String> getAttributesVisibleToUser(final String userName)
  {
    return cdcAttribute.getAttributesVisibleToUser(userName);
  }

  /**
   * The same visibility query, keyed by group name.
   */
  @Override
  public SortedSet<String> getAttributesVisibleToGroup(final String groupName)
  {
    return cdcAttribute.getAttributesVisibleToGroup(groupName);
  }

  /**
   * Visibility narrowed by both group and tag; note the argument order, group first.
   */
  @Override
  public SortedSet<String> getAttributeNamesByTagAndGroup(final String groupName, final Tag tag)
  {
    return cdcAttribute.getAttributeNamesByTagAndGroup(groupName, tag);
  }

  /**
   * Group and unit-type combination, again with the group first.
   */
  @Override
  public SortedSet<String> getAttributeNamesByUnitTypeAndGroup(final String groupName, final UnitType unitType)
  {
    return cdcAttribute.getAttributeNamesByUnitTypeAndGroup(groupName, unitType);
  }

  /**
   * Access models for every attribute in one map keyed by name.
   */
  @Override
  public Map<String, AccessModel> getAccessModelForAllAttributes()
  {
    return cdcAttribute.getAccessModelForAllAttributes();
  }

  /**
   * Owner-based filter; here the tag comes first and the owner username second.
   */
  @Override
  public Set<String> getAttributeNamesByTagAndOwner(Tag tag, String ownerUsername)
  {
    return cdcAttribute.getAttributeNamesByTagAndOwner(tag, ownerUsername);
  }

  /**
   * The unit-type and owner filter, with the unit type first.
   */
  @Override
  public Set<String> getAttributeNamesByUnitTypeAndOwner(UnitType type, String ownerUsername)
  {
    return cdcAttribute.getAttributeNamesByUnitTypeAndOwner(type, ownerUsername);
  }

  /**
   * Read permission comes back as a primitive boolean, unlike the boxed write checks above.
   */
  @Override
  public boolean userCanReadAttribute(final String attributeName)
  {
    return cdcAttribute.userCanReadAttribute(attributeName);
  }

  /**
   * The account methods start here. cdcAccount is dc itself, so these calls reach the delegate
   * with no caching wrapper.
   */
  @Override
  public Account getAccount(final Account accountHeader)
  {
    return cdcAccount.getAccount(accountHeader);
  }

  /**
   * All headers for one account name, sorted.
   */
  @Override
  public SortedSet<Account> getAccountHeaders(final String accountName)
  {
    return cdcAccount.getAccountHeaders(accountName);
  }

  /**
   * Sorted account names straight from dc.
   */
  @Override
  public SortedSet<String> getAccountNames()
  {
    return cdcAccount.getAccountNames();
  }

  /**
   * Account headers selected by tag.
   */
  @Override
  public SortedSet<Account> getAccountHeadersForTag(final Tag tag)
  {
    return cdcAccount.getAccountHeadersForTag(tag);
  }

  /**
   * Account names selected by tag.
   */
  @Override
  public SortedSet<String> getAccountNamesForTag(final Tag tag)
  {
    return cdcAccount.getAccountNamesForTag(tag);
  }

  /**
   * Reverse lookup from an account name to its tags.
   */
  @Override
  public Set<Tag> getTagsForAccountName(final String name)
  {
    return cdcAccount.getTagsForAccountName(name);
  }

  /**
   * The single-account save goes to dc.
   */
  @Override
  public void saveAccount(final Account entity)
  {
    cdcAccount.saveAccount(entity);
  }

  /**
   * The bulk save accepts any Account subtype set.
   */
  @Override
  public void saveAccountSet(final Set<? extends Account> entities)
  {
    cdcAccount.saveAccountSet(entities);
  }

  /**
   * Renames through dc, with no cache involvement here.
   */
  @Override
  public void renameAccount(final String oldName, final String newName)
  {
    cdcAccount.renameAccount(oldName, newName);
  }

  /**
   * Deletes by name through dc.
   */
  @Override
  public void deleteAccount(final String name)
  {
    cdcAccount.deleteAccount(name);
  }

  /**
   * The portfolio methods start here, routed through the CachingDataControllerPortfolio decorator.
   */
  @Override
  public PortfolioEntity getPortfolioEntity(final String name)
  {
    return cdcPortfolio.getPortfolioEntity(name);
  }

  /**
   * All portfolio entities as the decorator returns them.
   */
  @Override
  public Set<PortfolioEntity> getPortfolioEntities()
  {
    return cdcPortfolio.getPortfolioEntities();
  }

  /**
   * Fetches a full portfolio from its header object.
   */
  @Override
  public AbstractPortfolio getPortfolio(final AbstractPortfolio portfolioHeader)
  {
    return cdcPortfolio.getPortfolio(portfolioHeader);
  }

  /**
   * Name-and-date form of the portfolio lookup.
   */
  @Override
  public AbstractPortfolio getPortfolio(final String name, final LocalDate date)
  {
    return cdcPortfolio.getPortfolio(name, date);
  }

  /**
   * Portfolio headers for a name within a date range.
   */
  @Override
  public SortedSet<AbstractPortfolio> getPortfolioHeaders(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcPortfolio.getPortfolioHeaders(name, startDate, endDate);
  }

  /**
   * Headers selected by tag over a date range.
   */
  @Override
  public SortedSet<AbstractPortfolio> getPortfolioHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcPortfolio.getPortfolioHeadersForTag(tag, startDate, endDate);
  }

  /**
   * The dates on which a named portfolio exists within a range.
   */
  @Override
  public SortedSet<LocalDate> getPortfolioDates(final String portfolioName, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcPortfolio.getPortfolioDates(portfolioName, startDate, endDate);
  }

  /**
   * All portfolio names, sorted.
   */
  @Override
  public SortedSet<String> getPortfolioNames()
  {
    return cdcPortfolio.getPortfolioNames();
  }

  /**
   * Portfolio names for one tag.
   */
  @Override
  public SortedSet<String> getPortfolioNamesForTag(final Tag tag)
  {
    return cdcPortfolio.getPortfolioNamesForTag(tag);
  }

  /**
   * Names active within the given date range.
   */
  @Override
  public SortedSet<String> getActivePortfolioNames(final LocalDate startDate, final LocalDate endDate)
  {
    return cdcPortfolio.getActivePortfolioNames(startDate, endDate);
  }

  /**
   * Tag and active-date filters combined.
   */
  @Override
  public SortedSet<String> getActivePortfolioNamesForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcPortfolio.getActivePortfolioNamesForTag(tag, startDate, endDate);
  }

  /**
   * Reverse lookup from a portfolio name to its tags.
   */
  @Override
  public Set<Tag> getTagsForPortfolioName(final String name)
  {
    return cdcPortfolio.getTagsForPortfolioName(name);
  }

  /**
   * Reads the defaults stored for a portfolio.
   */
  @Override
  public PortfolioDefaults getPortfolioDefaults(final String portfolioName)
  {
    return cdcPortfolio.getPortfolioDefaults(portfolioName);
  }

  /**
   * Existence check as a primitive boolean.
   */
  @Override
  public boolean portfolioExists(final String name)
  {
    return cdcPortfolio.portfolioExists(name);
  }

  /**
   * The name of the holdings attribute tied to this portfolio.
   */
  @Override
  public String getHoldingsAttributeNameForPortfolio(final String portfolioName)
  {
    return cdcPortfolio.getHoldingsAttributeNameForPortfolio(portfolioName);
  }

  /**
   * All five arguments, including the calc flag, pass to the decorator unchanged. This class
   * neither computes nor stores the series.
   */
  @Override
  public AttributeTimeSeriesMetadata<CurrencyValue> getReferenceValueTimeseriesForPortfolio(final String portfolioName, final String priceAttributeName,
      final String baseCurrencyName, final String exchangeRateAttributeName, final boolean calc)
  {
    return cdcPortfolio.getReferenceValueTimeseriesForPortfolio(portfolioName, priceAttributeName, baseCurrencyName, exchangeRateAttributeName, calc);
  }

  /**
   * Saves one portfolio; overwrite or append behaviour is left to the append overload below.
   */
  @Override
  public void savePortfolio(final AbstractPortfolio portfolio)
  {
    cdcPortfolio.savePortfolio(portfolio);
  }

  /**
   * Passes the append flag through so the decorator can choose between replacing and adding.
   */
  @Override
  public void savePortfolio(final AbstractPortfolio portfolio, final boolean append)
  {
    cdcPortfolio.savePortfolio(portfolio, append);
  }

  /**
   * Bulk save of any AbstractPortfolio subtype set.
   */
  @Override
  public void savePortfolioSet(final Set<? extends AbstractPortfolio> portfolios)
  {
    cdcPortfolio.savePortfolioSet(portfolios);
  }

  /**
   * Saves reference values for a concrete Set of AbstractPortfolio, not a wildcard set.
   */
  @Override
  public void savePortfolioReferenceValues(final Set<AbstractPortfolio> portfolios)
  {
    cdcPortfolio.savePortfolioReferenceValues(portfolios);
  }

  /**
   * Stores defaults under the given portfolio name.
   */
  @Override
  public void savePortfolioDefaults(final String portfolioName, final PortfolioDefaults portfolioDefaults)
  {
    cdcPortfolio.savePortfolioDefaults(portfolioName, portfolioDefaults);
  }

  /**
   * Creates the entity record without an access model.
   */
  @Override
  public void createPortfolioEntity(final PortfolioEntity entity)
  {
    cdcPortfolio.createPortfolioEntity(entity);
  }

  /**
   * Renames through the decorator.
   */
  @Override
  public void renamePortfolio(final String oldName, final String newName)
  {
    cdcPortfolio.renamePortfolio(oldName, newName);
  }

  /**
   * Deletes a single date of the named portfolio.
   */
  @Override
  public void deletePortfolio(final String portfolioName, final LocalDate date)
  {
    cdcPortfolio.deletePortfolio(portfolioName, date);
  }

  /**
   * The plural name deletes by name alone, with no date.
   */
  @Override
  public void deletePortfolios(final String name)
  {
    cdcPortfolio.deletePortfolios(name);
  }

  /**
   * Creates the entity together with an access model.
   */
  @Override
  public void createPortfolioEntity(final PortfolioEntity portfolioEntity, final AccessModel accessModel)
  {
    cdcPortfolio.createPortfolioEntity(portfolioEntity, accessModel);
  }

  /**
   * Reads the access model for a portfolio name.
   */
  @Override
  public AccessModel getPortfolioAccessModel(final String portfolioName)
  {
    return cdcPortfolio.getPortfolioAccessModel(portfolioName);
  }

  /**
   * Replaces the access model for a portfolio name.
   */
  @Override
  public void savePortfolioAccessModel(final String portfolioName, final AccessModel sharingModel)
  {
    cdcPortfolio.savePortfolioAccessModel(portfolioName, sharingModel);
  }

  /**
   * Map overload that pairs each portfolio with its access model.
   */
  @Override
  public void savePortfolioSet(final Map<? extends AbstractPortfolio, AccessModel> entities)
  {
    cdcPortfolio.savePortfolioSet(entities);
  }

  /**
   * Boxed Boolean write check, returned unchanged.
   */
  @Override
  public Boolean userCanWritePortfolio(final String name)
  {
    return cdcPortfolio.userCanWritePortfolio(name);
  }

  /**
   * The portfolio names visible to a given user.
   */
  @Override
  public SortedSet<String> getPortfoliosVisibleToUser(final String userName)
  {
    return cdcPortfolio.getPortfoliosVisibleToUser(userName);
  }

  /**
   * The portfolio names visible to a group.
   */
  @Override
  public SortedSet<String> getPortfoliosVisibleToGroup(final String groupName)
  {
    return cdcPortfolio.getPortfoliosVisibleToGroup(groupName);
  }

  /**
   * Group and tag filter, with the group first.
   */
  @Override
  public SortedSet<String> getPortfolioNamesByTagAndGroup(final String groupName, final Tag tag)
  {
    return cdcPortfolio.getPortfolioNamesByTagAndGroup(groupName, tag);
  }

  /**
   * Access models for every portfolio in one map.
   */
  @Override
  public Map<String, AccessModel> getAccessModelForAllPortfolios()
  {
    return cdcPortfolio.getAccessModelForAllPortfolios();
  }

  /**
   * Tag and owner filter, with the tag first.
   */
  @Override
  public Set<String> getPortfolioNamesByTagAndOwner(Tag tag, String ownerUsername)
  {
    return cdcPortfolio.getPortfolioNamesByTagAndOwner(tag, ownerUsername);
  }

  /**
   * Whether the caller may change the access model, as a boxed Boolean.
   */
  @Override
  public Boolean userCanWritePortfolioAccessModel(final String name)
  {
    return cdcPortfolio.userCanWritePortfolioAccessModel(name);
  }

  /**
   * Read permission here is a boxed Boolean, whereas attributes use a primitive.
   */
  @Override
  public Boolean userCanReadPortfolio(String name)
  {
    return cdcPortfolio.userCanReadPortfolio(name);
  }

  /**
   * Keyed by a model name and a date range, yet served by the portfolio decorator, which returns a
   * set of AbstractPortfolio.
   */
  @Override
  public Set<AbstractPortfolio> getFMPortfolioForModelName(final String modelName, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcPortfolio.getFMPortfolioForModelName(modelName, startDate, endDate);
  }

  /**
   * The classification methods start here, routed through the CachingDataControllerClassification
   * decorator.
   */
  @Override
  public Classification getClassification(final Classification entityHeader)
  {
    return cdcClassification.getClassification(entityHeader);
  }

  /**
   * Header lookup with an asset restriction passed along untouched.
   */
  @Override
  public Classification getClassification(final Classification entityHeader, final Set<Asset> restrictSet)
  {
    return cdcClassification.getClassification(entityHeader, restrictSet);
  }

  /**
   * Name-and-date form of the classification lookup.
   */
  @Override
  public Classification getClassification(final String name, final LocalDate date)
  {
    return cdcClassification.getClassification(name, date);
  }

  /**
   * Name, date and asset restriction together.
   */
  @Override
  public Classification getClassification(final String name, final LocalDate date, final Set<Asset> restrictSet)
  {
    return cdcClassification.getClassification(name, date, restrictSet);
  }

  /**
   * Classification headers for a name over a date range.
   */
  @Override
  public SortedSet<Classification> getClassificationHeaders(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcClassification.getClassificationHeaders(name, startDate, endDate);
  }

  /**
   * Headers selected by tag over a date range.
   */
  @Override
  public SortedSet<Classification> getClassificationHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcClassification.getClassificationHeadersForTag(tag, startDate, endDate);
  }

  /**
   * Sorted dates for a named classification within a range.
   */
  @Override
  public SortedSet<LocalDate> getClassificationDates(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcClassification.getClassificationDates(name, startDate, endDate);
  }

  /**
   * All classification names, sorted.
   */
  @Override
  public SortedSet<String> getClassificationNames()
  {
    return cdcClassification.getClassificationNames();
  }

  /**
   * Names active within the date range.
   */
  @Override
  public SortedSet<String> getActiveClassificationNames(final LocalDate startDate, final LocalDate endDate)
  {
    return cdcClassification.getActiveClassificationNames(startDate, endDate);
  }

  /**
   * Names for one tag.
   */
  @Override
  public SortedSet<String> getClassificationNamesForTag(final Tag tag)
  {
    return cdcClassification.getClassificationNamesForTag(tag);
  }

  /**
   * Tag and active-date filters in a single call.
   */
  @Override
  public SortedSet<String> getActiveClassificationNamesForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcClassification.getActiveClassificationNamesForTag(tag, startDate, endDate);
  }

  /**
   * Reverse lookup from a classification name to its tags.
   */
  @Override
  public Set<Tag> getTagsForClassificationName(final String name)
  {
    return cdcClassification.getTagsForClassificationName(name);
  }

  /**
   * Reads the bucketized input by name; the same decorator also saves it.
   */
  @Override
  public BucketizedClassificationInput getBucketizedClassificationInput(String name)
  {
    return cdcClassification.getBucketizedClassificationInput(name);
  }

  /**
   * Reads the combined input by name.
   */
  @Override
  public CombinedClassificationInput getCombinedClassificationInput(final String name)
  {
    return cdcClassification.getCombinedClassificationInput(name);
  }

  /**
   * Reads the builder input by name; its save counterpart appears later in the class.
   */
  @Override
  public ClassificationBuilderInput getClassificationBuilderInput(final String name)
  {
    return cdcClassification.getClassificationBuilderInput(name);
  }

  /**
   * Boxed Boolean existence check, unlike the primitive boolean used for attributes and
   * portfolios.
   */
  @Override
  public Boolean classificationExists(final String name)
  {
    return cdcClassification.classificationExists(name);
  }

  /**
   * Single save through the decorator.
   */
  @Override
  public void saveClassification(final Classification entity)
  {
    cdcClassification.saveClassification(entity);
  }

  /**
   * Bulk save of any Classification subtype set.
   */
  @Override
  public void saveClassificationSet(final Set<? extends Classification> entities)
  {
    cdcClassification.saveClassificationSet(entities);
  }

  /**
   * Persists bucketized input through the decorator that also serves its reads.
   */
  @Override
  public void saveBucketizedClassificationInput(final BucketizedClassificationInput bucketizedClassificationInput)
  {
    cdcClassification.saveBucketizedClassificationInput(bucketizedClassificationInput);
  }

  /**
   * Persists combined input the same way.
   */
  @Override
  public void saveCombinedClassificationInput(final CombinedClassificationInput combinedClassificationInput)
  {
    cdcClassification.saveCombinedClassificationInput(combinedClassificationInput);
  }

  /**
   * Renames through the decorator.
   */
  @Override
  public void renameClassification(final String oldName, final String newName)
  {
    cdcClassification.renameClassification(oldName, newName);
  }

  /**
   * Deletes a single date of the classification.
   */
  @Override
  public void deleteClassification(final String name, final LocalDate date)
  {
    cdcClassification.deleteClassification(name, date);
  }

  /**
   * Deletes by name alone.
   */
  @Override
  public void deleteClassification(final String name)
  {
    cdcClassification.deleteClassification(name);
  }

  /**
   * Creates the entity with no encryption or access model given.
   */
  @Override
  public void createClassificationEntity(final ClassificationEntity classificationEntity)
  {
    cdcClassification.createClassificationEntity(classificationEntity);
  }

  /**
   * Creates the entity with an encryption type.
   */
  @Override
  public void createClassificationEntity(final ClassificationEntity classificationEntity, EncryptionType encryptionType)
  {
    cdcClassification.createClassificationEntity(classificationEntity, encryptionType);
  }

  /**
   * Saves the classification together with its access model.
   */
  @Override
  public void saveClassification(final Classification classification, final AccessModel accessModel)
  {
    cdcClassification.saveClassification(classification, accessModel);
  }

  /**
   * Creates the entity with an access model.
   */
  @Override
  public void createClassificationEntity(final ClassificationEntity entity, final AccessModel accessModel)
  {
    cdcClassification.createClassificationEntity(entity, accessModel);
  }

  /**
   * Map overload pairing each classification with its access model.
   */
  @Override
  public void saveClassificationSet(final Map<? extends Classification, AccessModel> models)
  {
    cdcClassification.saveClassificationSet(models);
  }

  /**
   * Replaces the stored access model for a classification name.
   */
  @Override
  public void saveClassificationAccessModel(final String classificationName, final AccessModel accessModel)
  {
    cdcClassification.saveClassificationAccessModel(classificationName, accessModel);
  }

  /**
   * Reads the stored access model for a classification name.
   */
  @Override
  public AccessModel getClassificationAccessModel(final String classificationName)
  {
    return cdcClassification.getClassificationAccessModel(classificationName);
  }

  /**
   * Classifications visible to a user.
   */
  @Override
  public SortedSet<String> getClassificationsVisibleToUser(final String userName)
  {
    return cdcClassification.getClassificationsVisibleToUser(userName);
  }

  /**
   * Classifications visible to a group.
   */
  @Override
  public SortedSet<String> getClassificationsVisibleToGroup(final String groupName)
  {
    return cdcClassification.getClassificationsVisibleToGroup(groupName);
  }

  /**
   * Group and tag filter, with the group first.
   */
  @Override
  public SortedSet<String> getClassificationNamesByTagAndGroup(final String groupName, final Tag tag)
  {
    return cdcClassification.getClassificationNamesByTagAndGroup(groupName, tag);
  }

  /**
   * Access models for every classification in one map.
   */
  @Override
  public Map<String, AccessModel> getAccessModelForAllClassifications()
  {
    return cdcClassification.getAccessModelForAllClassifications();
  }

  /**
   * Tag and owner filter, with the tag first.
   */
  @Override
  public Set<String> getClassificationNamesByTagAndOwner(Tag tag, String ownerUsername)
  {
    return cdcClassification.getClassificationNamesByTagAndOwner(tag, ownerUsername);
  }

  /**
   * Boxed Boolean check on access-model write rights.
   */
  @Override
  public Boolean userCanWriteClassificationAccessModel(final String name)
  {
    return cdcClassification.userCanWriteClassificationAccessModel(name);
  }

  /**
   * Boxed Boolean check on classification write rights.
   */
  @Override
  public Boolean userCanWriteClassification(final String name)
  {
    return cdcClassification.userCanWriteClassification(name);
  }

  /**
   * Read check, also boxed.
   */
  @Override
  public Boolean userCanReadClassification(String classif)
  {
    return cdcClassification.userCanReadClassification(classif);
  }

  /**
   * The classification scheme methods start here, routed through the
   * CachingDataControllerClassificationScheme decorator.
   */
  @Override
  public ClassificationScheme getClassificationScheme(final ClassificationScheme entityHeader)
  {
    return cdcClassificationScheme.getClassificationScheme(entityHeader);
  }

  /**
   * Name-and-date form of the scheme lookup.
   */
  @Override
  public ClassificationScheme getClassificationScheme(final String name, final LocalDate date)
  {
    return cdcClassificationScheme.getClassificationScheme(name, date);
  }

  /**
   * Scheme headers for a name over a date range.
   */
  @Override
  public SortedSet<ClassificationScheme> getClassificationSchemeHeaders(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcClassificationScheme.getClassificationSchemeHeaders(name, startDate, endDate);
  }

  /**
   * Scheme headers selected by tag.
   */
  @Override
  public SortedSet<ClassificationScheme> getClassificationSchemeHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcClassificationScheme.getClassificationSchemeHeadersForTag(tag, startDate, endDate);
  }

  /**
   * Sorted dates for a scheme within a range.
   */
  @Override
  public SortedSet<LocalDate> getClassificationSchemeDates(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcClassificationScheme.getClassificationSchemeDates(name, startDate, endDate);
  }

  /**
   * All scheme names.
   */
  @Override
  public SortedSet<String> getClassificationSchemeNames()
  {
    return cdcClassificationScheme.getClassificationSchemeNames();
  }

  /**
   * Scheme names for one tag.
   */
  @Override
  public SortedSet<String> getClassificationSchemeNamesForTag(final Tag tag)
  {
    return cdcClassificationScheme.getClassificationSchemeNamesForTag(tag);
  }

  /**
   * Reverse lookup from a scheme name to its tags.
   */
  @Override
  public Set<Tag> getTagsForClassificationSchemeName(final String name)
  {
    return cdcClassificationScheme.getTagsForClassificationSchemeName(name);
  }

  /**
   * Existence check as a primitive boolean, unlike classificationExists.
   */
  @Override
  public boolean classificationSchemeExists(final String name)
  {
    return cdcClassificationScheme.classificationSchemeExists(name);
  }

  /**
   * Single save through the decorator.
   */
  @Override
  public void saveClassificationScheme(final ClassificationScheme entity)
  {
    cdcClassificationScheme.saveClassificationScheme(entity);
  }

  /**
   * Bulk save of any ClassificationScheme subtype set.
   */
  @Override
  public void saveClassificationSchemeSet(final Set<? extends ClassificationScheme> entities)
  {
    cdcClassificationScheme.saveClassificationSchemeSet(entities);
  }

  /**
   * Renames through the decorator.
   */
  @Override
  public void renameClassificationScheme(final String oldName, final String newName)
  {
    cdcClassificationScheme.renameClassificationScheme(oldName, newName);
  }

  /**
   * Deletes a single date of the scheme.
   */
  @Override
  public void deleteClassificationScheme(final String name, final LocalDate date)
  {
    cdcClassificationScheme.deleteClassificationScheme(name, date);
  }

  /**
   * Deletes by name alone.
   */
  @Override
  public void deleteClassificationScheme(final String name)
  {
    cdcClassificationScheme.deleteClassificationScheme(name);
  }

  /**
   * Saves the scheme with its access model.
   */
  @Override
  public void saveClassificationScheme(final ClassificationScheme classificationScheme, final AccessModel accessModel)
  {
    cdcClassificationScheme.saveClassificationScheme(classificationScheme, accessModel);
  }

  /**
   * Creates the scheme entity with an access model; a plain overload appears later in the class.
   */
  @Override
  public void createClassificationSchemeEntity(final ClassificationSchemeEntity entity, final AccessModel accessModel)
  {
    cdcClassificationScheme.createClassificationSchemeEntity(entity, accessModel);
  }

  /**
   * Map overload pairing each scheme with its access model.
   */
  @Override
  public void saveClassificationSchemeSet(final Map<? extends ClassificationScheme, AccessModel> schemes)
  {
    cdcClassificationScheme.saveClassificationSchemeSet(schemes);
  }

  /**
   * Replaces the access model for a scheme name.
   */
  @Override
  public void saveClassificationSchemeAccessModel(final String classificationSchemeName, final AccessModel accessModel)
  {
    cdcClassificationScheme.saveClassificationSchemeAccessModel(classificationSchemeName, accessModel);
  }

  /**
   * Reads the access model for a scheme name.
   */
  @Override
  public AccessModel getClassificationSchemeAccessModel(final String classificationSchemeName)
  {
    return cdcClassificationScheme.getClassificationSchemeAccessModel(classificationSchemeName);
  }

  /**
   * Schemes visible to a user.
   */
  @Override
  public SortedSet<String> getClassificationSchemesVisibleToUser(final String userName)
  {
    return cdcClassificationScheme.getClassificationSchemesVisibleToUser(userName);
  }

  /**
   * Schemes visible to a group.
   */
  @Override
  public SortedSet<String> getClassificationSchemesVisibleToGroup(final String groupName)
  {
    return cdcClassificationScheme.getClassificationSchemesVisibleToGroup(groupName);
  }

  /**
   * Group and tag filter, with the group first.
   */
  @Override
  public SortedSet<String> getClassificationSchemeNamesByTagAndGroup(final String groupName, final Tag tag)
  {
    return cdcClassificationScheme.getClassificationSchemeNamesByTagAndGroup(groupName, tag);
  }

  /**
   * Access models for every scheme.
   */
  @Override
  public Map<String, AccessModel> getAccessModelForAllClassificationSchemes()
  {
    return cdcClassificationScheme.getAccessModelForAllClassificationSchemes();
  }

  /**
   * Tag and owner filter, with the tag first.
   */
  @Override
  public Set<String> getClassificationSchemeNamesByTagAndOwner(Tag tag, String ownerUsername)
  {
    return cdcClassificationScheme.getClassificationSchemeNamesByTagAndOwner(tag, ownerUsername);
  }

  /**
   * Boxed Boolean check on access-model write rights.
   */
  @Override
  public Boolean userCanWriteClassificationSchemeAccessModel(final String name)
  {
    return cdcClassificationScheme.userCanWriteClassificationSchemeAccessModel(name);
  }

  /**
   * Boxed Boolean check on scheme write rights.
   */
  @Override
  public Boolean userCanWriteClassificationScheme(final String name)
  {
    return cdcClassificationScheme.userCanWriteClassificationScheme(name);
  }

  /**
   * Read check as a primitive boolean, unlike the boxed read checks for classifications and
   * portfolios.
   */
  @Override
  public boolean userCanReadScheme(String schemeName)
  {
    return cdcClassificationScheme.userCanReadScheme(schemeName);
  }

  /**
   * The currency methods go straight to dc through cdcCurrency, with no decorator.
   */
  @Override
  public Currency getCurrency(final String name)
  {
    return cdcCurrency.getCurrency(name);
  }

  /**
   * The sorted currency set from dc.
   */
  @Override
  public SortedSet<Currency> getCurrencySet()
  {
    return cdcCurrency.getCurrencySet();
  }

  /**
   * Saves a single currency through dc.
   */
  @Override
  public void saveCurrency(final Currency entity)
  {
    cdcCurrency.saveCurrency(entity);
  }

  /**
   * Bulk save of any Currency subtype set.
   */
  @Override
  public void saveCurrencySet(final Set<? extends Currency> entities)
  {
    cdcCurrency.saveCurrencySet(entities);
  }

  /**
   * Renames through dc.
   */
  @Override
  public void renameCurrency(final String oldName, final String newName)
  {
    cdcCurrency.renameCurrency(oldName, newName);
  }

  /**
   * Deletes through dc.
   */
  @Override
  public void deleteCurrency(final String name)
  {
    cdcCurrency.deleteCurrency(name);
  }

  /**
   * The currency attribute methods start here, and unlike plain currencies they go through a
   * caching decorator.
   */
  @Override
  public CurrencyAttribute getCurrencyAttribute(final CurrencyAttribute attributeHeader)
  {
    return cdcCurrencyAttribute.getCurrencyAttribute(attributeHeader);
  }

  /**
   * Name-and-date form of the currency attribute lookup.
   */
  @Override
  public CurrencyAttribute getCurrencyAttribute(final String name, final LocalDate date)
  {
    return cdcCurrencyAttribute.getCurrencyAttribute(name, date);
  }

  /**
   * Headers for a name over a date range.
   */
  @Override
  public SortedSet<CurrencyAttribute> getCurrencyAttributeHeaders(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeHeaders(name, startDate, endDate);
  }

  /**
   * Sorted dates for a currency attribute within a range.
   */
  @Override
  public SortedSet<LocalDate> getCurrencyAttributeDates(final String attributeName, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeDates(attributeName, startDate, endDate);
  }

  /**
   * All currency attribute names.
   */
  @Override
  public SortedSet<String> getCurrencyAttributeNames()
  {
    return cdcCurrencyAttribute.getCurrencyAttributeNames();
  }

  /**
   * Names active within the range.
   */
  @Override
  public SortedSet<String> getActiveCurrencyAttributeNames(final LocalDate startDate, final LocalDate endDate)
  {
    return cdcCurrencyAttribute.getActiveCurrencyAttributeNames(startDate, endDate);
  }

  /**
   * Tag and active-date filters combined.
   */
  @Override
  public SortedSet<String> getActiveCurrencyAttributeNamesForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcCurrencyAttribute.getActiveCurrencyAttributeNamesForTag(tag, startDate, endDate);
  }

  /**
   * Headers selected by tag over a date range.
   */
  @Override
  public SortedSet<CurrencyAttribute> getCurrencyAttributeHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeHeadersForTag(tag, startDate, endDate);
  }

  /**
   * Names for one tag.
   */
  @Override
  public SortedSet<String> getCurrencyAttributeNamesForTag(final Tag tag)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeNamesForTag(tag);
  }

  /**
   * Reverse lookup from a currency attribute name to its tags.
   */
  @Override
  public Set<Tag> getTagsForCurrencyAttributeName(final String name)
  {
    return cdcCurrencyAttribute.getTagsForCurrencyAttributeName(name);
  }

  /**
   * Single save through the decorator.
   */
  @Override
  public void saveCurrencyAttribute(final CurrencyAttribute attribute)
  {
    cdcCurrencyAttribute.saveCurrencyAttribute(attribute);
  }

  /**
   * Bulk save takes a concrete Set of CurrencyAttribute rather than a wildcard.
   */
  @Override
  public void saveCurrencyAttributes(final Set<CurrencyAttribute> attributes)
  {
    cdcCurrencyAttribute.saveCurrencyAttributes(attributes);
  }

  /**
   * The factor risk model methods start here, routed through the
   * CachingDataControllerFactorRiskModel decorator.
   */
  @Override
  public FactorRiskModel getFactorRiskModel(final FactorRiskModel entityHeader)
  {
    return cdcFactorRiskModel.getFactorRiskModel(entityHeader);
  }

  /**
   * Header lookup with an asset restriction passed through.
   */
  @Override
  public FactorRiskModel getFactorRiskModel(final FactorRiskModel entityHeader, final Set<Asset> restrictSet)
  {
    return cdcFactorRiskModel.getFactorRiskModel(entityHeader, restrictSet);
  }

  /**
   * Name-and-date form of the model lookup.
   */
  @Override
  public FactorRiskModel getFactorRiskModel(final String name, final LocalDate date)
  {
    return cdcFactorRiskModel.getFactorRiskModel(name, date);
  }

  /**
   * Name, date and asset restriction together.
   */
  @Override
  public FactorRiskModel getFactorRiskModel(final String name, final LocalDate date, final Set<Asset> restrictSet)
  {
    return cdcFactorRiskModel.getFactorRiskModel(name, date, restrictSet);
  }

  /**
   * Model headers for a name over a date range.
   */
  @Override
  public SortedSet<FactorRiskModel> getFactorRiskModelHeaders(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorRiskModel.getFactorRiskModelHeaders(name, startDate, endDate);
  }

  /**
   * Headers selected by tag.
   */
  @Override
  public SortedSet<FactorRiskModel> getFactorRiskModelHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorRiskModel.getFactorRiskModelHeadersForTag(tag, startDate, endDate);
  }

  /**
   * Sorted dates for a model within a range.
   */
  @Override
  public SortedSet<LocalDate> getFactorRiskModelDates(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorRiskModel.getFactorRiskModelDates(name, startDate, endDate);
  }

  /**
   * All model names.
   */
  @Override
  public SortedSet<String> getFactorRiskModelNames()
  {
    return cdcFactorRiskModel.getFactorRiskModelNames();
  }

  /**
   * Names active within the range.
   */
  @Override
  public SortedSet<String> getActiveFactorRiskModelNames(final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorRiskModel.getActiveFactorRiskModelNames(startDate, endDate);
  }

  /**
   * Names for one tag.
   */
  @Override
  public SortedSet<String> getFactorRiskModelNamesForTag(final Tag tag)
  {
    return cdcFactorRiskModel.getFactorRiskModelNamesForTag(tag);
  }

  /**
   * Tag and active-date filters combined.
   */
  @Override
  public SortedSet<String> getActiveFactorRiskModelNamesForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorRiskModel.getActiveFactorRiskModelNamesForTag(tag, startDate, endDate);
  }

  /**
   * Reverse lookup from a model name to its tags.
   */
  @Override
  public Set<Tag> getTagsForFactorRiskModelName(final String name)
  {
    return cdcFactorRiskModel.getTagsForFactorRiskModelName(name);
  }

  /**
   * The dates on which a given asset appears in the named model.
   */
  @Override
  public SortedSet<LocalDate> getAssetDatesInFactorRiskModel(final String frmName, final Asset asset)
  {
    return cdcFactorRiskModel.getAssetDatesInFactorRiskModel(frmName, asset);
  }

  /**
   * Encryption types for several model names in one map.
   */
  @Override
  public Map<String, EncryptionType> areFactorRiskModelsEncrypted(final Set<String> modelNames)
  {
    return cdcFactorRiskModel.areFactorRiskModelsEncrypted(modelNames);
  }


  /**
   * A single factor's exposure for one date, as an Attribute of Double, with an optional asset
   * restriction.
   */
  @Override
  public Attribute<Double> getFactorExposure(final String frmName, final String factorName, final LocalDate date, final Set<Asset> restrictSet)
  {
    return cdcFactorRiskModel.getFactorExposure(frmName, factorName, date, restrictSet);
  }

  /**
   * Several factors at once, returned as a map of Double attributes.
   */
  @Override
  public Map<String, Attribute<Double>> getFactorExposures(final String frmName, final Set<String> factorNames, final LocalDate date, final Set<Asset> restrictSet)
  {
    return cdcFactorRiskModel.getFactorExposures(frmName, factorNames, date, restrictSet);
  }

  /**
   * The dates on which a factor's exposure exists within a range.
   */
  @Override
  public SortedSet<LocalDate> getFactorExposureDates(final String frmName, final String factorName, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorRiskModel.getFactorExposureDates(frmName, factorName, startDate, endDate);
  }

  /**
   * A nested map of variances per date, taken from the decorator unchanged.
   */
  @Override
  public Map<LocalDate, Map<String, Double>> getFactorVariances(String frmName, LocalDate startDate, LocalDate endDate)
  {
    return cdcFactorRiskModel.getFactorVariances(frmName, startDate, endDate);
  }

  /**
   * Single-model encryption check.
   */
  @Override
  public EncryptionType isFactorRiskModelEncrypted(final String modelName)
  {
    return cdcFactorRiskModel.isFactorRiskModelEncrypted(modelName);
  }

  /**
   * Saves a model with an encryption type.
   */
  @Override
  public void saveFactorRiskModel(final FactorRiskModel entity, final EncryptionType encryption)
  {
    cdcFactorRiskModel.saveFactorRiskModel(entity, encryption);
  }

  /**
   * The widest save overload. The hasRisk, hasReturn and hasExposure flags go to the decorator
   * with the attributes and sparse names, in this order.
   */
  @Override
  public void saveFactorRiskModel(FactorRiskModel entity, Set<Attribute<?>> frmAttributes, EncryptionType encryption, Set<String> sparseAttributesNames,
      boolean hasRisk, boolean hasReturn, boolean hasExposure)
  {
    cdcFactorRiskModel.saveFactorRiskModel(entity, frmAttributes, encryption, sparseAttributesNames, hasRisk, hasReturn, hasExposure);
  }

  /**
   * Bulk save with one encryption type for the whole set.
   */
  @Override
  public void saveFactorRiskModelSet(final Set<? extends FactorRiskModel> entities, final EncryptionType encryption)
  {
    cdcFactorRiskModel.saveFactorRiskModelSet(entities, encryption);
  }

  /**
   * Saves a model with its attributes and an encryption type.
   */
  @Override
  public void saveFactorRiskModel(FactorRiskModel entity, Set<Attribute<?>> frmAttributes, EncryptionType encryption)
  {
    cdcFactorRiskModel.saveFactorRiskModel(entity, frmAttributes, encryption);
  }

  /**
   * Renames through the decorator.
   */
  @Override
  public void renameFactorRiskModel(final String oldName, final String newName)
  {
    cdcFactorRiskModel.renameFactorRiskModel(oldName, newName);
  }

  /**
   * Deletes a single date of the model.
   */
  @Override
  public void deleteFactorRiskModel(final String name, final LocalDate date)
  {
    cdcFactorRiskModel.deleteFactorRiskModel(name, date);
  }

  /**
   * Takes only a start date; the decorator decides where the range ends.
   */
  @Override
  public void deleteFactorRiskModelForDateRange(final String name, final LocalDate startDate)
  {
    cdcFactorRiskModel.deleteFactorRiskModelForDateRange(name, startDate);
  }

  /**
   * Deletes by name alone.
   */
  @Override
  public void deleteFactorRiskModel(final String name)
  {
    cdcFactorRiskModel.deleteFactorRiskModel(name);
  }

  /**
   * Keyed by attribute name and date, yet served by the risk model decorator. It returns the names
   * of the models that reference the attribute.
   */
  @Override
  public Set<String> getModelsReferencingAttribute(final String attributeName, final LocalDate date)
  {
    return cdcFactorRiskModel.getModelsReferencingAttribute(attributeName, date);
  }

  /**
   * Creates the model entity without an access model.
   */
  @Override
  public void createFactorRiskModelEntity(final FactorRiskModelEntity factorRiskModelEntity)
  {
    cdcFactorRiskModel.createFactorRiskModelEntity(factorRiskModelEntity);
  }

  /**
   * Existence check as a boxed Boolean.
   */
  @Override
  public Boolean factorRiskModelExists(final String name)
  {
    return cdcFactorRiskModel.factorRiskModelExists(name);
  }

  /**
   * Saves a model with its access model.
   */
  @Override
  public void saveFactorRiskModel(final FactorRiskModel model, final AccessModel accessModel)
  {
    cdcFactorRiskModel.saveFactorRiskModel(model, accessModel);
  }

  /**
   * Creates the entity with an access model.
   */
  @Override
  public void createFactorRiskModelEntity(final FactorRiskModelEntity entity, final AccessModel accessModel)
  {
    cdcFactorRiskModel.createFactorRiskModelEntity(entity, accessModel);
  }

  /**
   * Map overload pairing each model with its access model.
   */
  @Override
  public void saveFactorRiskModelSet(final Map<? extends FactorRiskModel, AccessModel> models)
  {
    cdcFactorRiskModel.saveFactorRiskModelSet(models);
  }

  /**
   * Replaces the stored access model for a model.
   */
  @Override
  public void saveFactorRiskModelAccessModel(final String modelName, final AccessModel accessModel)
  {
    cdcFactorRiskModel.saveFactorRiskModelAccessModel(modelName, accessModel);
  }

  /**
   * Reads the stored access model for a model.
   */
  @Override
  public AccessModel getFactorRiskModelAccessModel(final String modelName)
  {
    return cdcFactorRiskModel.getFactorRiskModelAccessModel(modelName);
  }

  /**
   * Boxed Boolean write check.
   */
  @Override
  public Boolean userCanWriteFactorRiskModel(final String name)
  {
    return cdcFactorRiskModel.userCanWriteFactorRiskModel(name);
  }

  /**
   * Models visible to a user.
   */
  @Override
  public SortedSet<String> getFactorRiskModelsVisibleToUser(final String userName)
  {
    return cdcFactorRiskModel.getFactorRiskModelsVisibleToUser(userName);
  }

  /**
   * Models visible to a group.
   */
  @Override
  public SortedSet<String> getFactorRiskModelsVisibleToGroup(final String groupName)
  {
    return cdcFactorRiskModel.getFactorRiskModelsVisibleToGroup(groupName);
  }

  /**
   * Group and tag filter, with the group first.
   */
  @Override
  public SortedSet<String> getFactorRiskModelNamesByTagAndGroup(final String groupName, final Tag tag)
  {
    return cdcFactorRiskModel.getFactorRiskModelNamesByTagAndGroup(groupName, tag);
  }

  /**
   * Access models for every model.
   */
  @Override
  public Map<String, AccessModel> getAccessModelForAllFactorRiskModels()
  {
    return cdcFactorRiskModel.getAccessModelForAllFactorRiskModels();
  }

  /**
   * Tag and owner filter, with the tag first.
   */
  @Override
  public Set<String> getFactorRiskModelNamesByTagAndOwner(Tag tag, String ownerUsername)
  {
    return cdcFactorRiskModel.getFactorRiskModelNamesByTagAndOwner(tag, ownerUsername);
  }

  /**
   * Boxed Boolean check on access-model write rights.
   */
  @Override
  public Boolean userCanWriteFactorRiskModelAccessModel(final String name)
  {
    return cdcFactorRiskModel.userCanWriteFactorRiskModelAccessModel(name);
  }

  /**
   * Boxed Boolean read check.
   */
  @Override
  public Boolean userCanReadFactorRiskModel(String frmName)
  {
    return cdcFactorRiskModel.userCanReadFactorRiskModel(frmName);
  }

  /**
   * The factor attribute methods start here, routed through their own decorator, separate from the
   * factor risk models.
   */
  @Override
  public FactorAttribute getFactorAttribute(final FactorAttribute attributeHeader)
  {
    return cdcFactorAttribute.getFactorAttribute(attributeHeader);
  }

  /**
   * Name-and-date form of the factor attribute lookup.
   */
  @Override
  public FactorAttribute getFactorAttribute(final String name, final LocalDate date)
  {
    return cdcFactorAttribute.getFactorAttribute(name, date);
  }

  /**
   * Headers for a name over a date range.
   */
  @Override
  public SortedSet<FactorAttribute> getFactorAttributeHeaders(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorAttribute.getFactorAttributeHeaders(name, startDate, endDate);
  }

  /**
   * Sorted dates for a factor attribute within a range.
   */
  @Override
  public SortedSet<LocalDate> getFactorAttributeDates(final String attributeName, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorAttribute.getFactorAttributeDates(attributeName, startDate, endDate);
  }

  /**
   * All factor attribute names.
   */
  @Override
  public SortedSet<String> getFactorAttributeNames()
  {
    return cdcFactorAttribute.getFactorAttributeNames();
  }

  /**
   * Names active within the range.
   */
  @Override
  public SortedSet<String> getActiveFactorAttributeNames(final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorAttribute.getActiveFactorAttributeNames(startDate, endDate);
  }

  /**
   * Tag and active-date filters combined.
   */
  @Override
  public SortedSet<String> getActiveFactorAttributeNamesForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorAttribute.getActiveFactorAttributeNamesForTag(tag, startDate, endDate);
  }

  /**
   * Headers selected by tag.
   */
  @Override
  public SortedSet<FactorAttribute> getFactorAttributeHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcFactorAttribute.getFactorAttributeHeadersForTag(tag, startDate, endDate);
  }

  /**
   * Names for one tag.
   */
  @Override
  public SortedSet<String> getFactorAttributeNamesForTag(final Tag tag)
  {
    return cdcFactorAttribute.getFactorAttributeNamesForTag(tag);
  }

  /**
   * Reverse lookup from a factor attribute name to its tags.
   */
  @Override
  public Set<Tag> getTagsForFactorAttributeName(final String name)
  {
    return cdcFactorAttribute.getTagsForFactorAttributeName(name);
  }

  /**
   * Single save through the decorator.
   */
  @Override
  public void saveFactorAttribute(final FactorAttribute attribute)
  {
    cdcFactorAttribute.saveFactorAttribute(attribute);
  }

  /**
   * Bulk save takes a concrete Set of FactorAttribute.
   */
  @Override
  public void saveFactorAttributes(final Set<FactorAttribute> attributes)
  {
    cdcFactorAttribute.saveFactorAttributes(attributes);
  }

  /**
   * Deletes a single date.
   */
  @Override
  public void deleteFactorAttribute(final String name, final LocalDate date)
  {
    cdcFactorAttribute.deleteFactorAttribute(name, date);
  }

  /**
   * Deletes by name alone.
   */
  @Override
  public void deleteFactorAttribute(final String name)
  {
    cdcFactorAttribute.deleteFactorAttribute(name);
  }

  /**
   * The tag methods go straight to dc through cdcTag.
   */
  @Override
  public Tag getTag(final String name)
  {
    return cdcTag.getTag(name);
  }

  /**
   * The sorted tag set from dc.
   */
  @Override
  public SortedSet<Tag> getTagSet()
  {
    return cdcTag.getTagSet();
  }

  /**
   * Saves a single tag through dc.
   */
  @Override
  public void saveTag(final Tag entity)
  {
    cdcTag.saveTag(entity);
  }

  /**
   * Bulk save of any Tag subtype set.
   */
  @Override
  public void saveTagSet(final Set<? extends Tag> entities)
  {
    cdcTag.saveTagSet(entities);
  }

  /**
   * Renames a tag through dc.
   */
  @Override
  public void renameTag(final String oldName, final String newName)
  {
    cdcTag.renameTag(oldName, newName);
  }

  /**
   * Deletes a tag through dc.
   */
  @Override
  public void deleteTag(final String name)
  {
    cdcTag.deleteTag(name);
  }

  /**
   * The task methods start here. cdcTask is dc itself, so none of the task, instance or result
   * calls below pass through a caching decorator.
   */
  @Override
  public Task getTask(final Task taskHeader)
  {
    return cdcTask.getTask(taskHeader);
  }

  /**
   * Saves one task through dc.
   */
  @Override
  public void saveTask(final Task task)
  {
    cdcTask.saveTask(task);
  }

  /**
   * Bulk save takes a concrete Set of Task.
   */
  @Override
  public void saveTaskSet(final Set<Task> tasks)
  {
    cdcTask.saveTaskSet(tasks);
  }

  /**
   * One-argument delete; the two-argument form below adds a deleteInstances flag.
   */
  @Override
  public void deleteTask(Task task)
  {
    cdcTask.deleteTask(task);
  }

  /**
   * Passes deleteInstances through so dc decides whether instances are removed with the task.
   */
  @Override
  public void deleteTask(Task task, boolean deleteInstances)
  {
    cdcTask.deleteTask(task, deleteInstances);
  }

  /**
   * archiveFlag is a boxed Boolean, so a null reaches dc unchanged.
   */
  @Override
  public SortedSet<Task> getTasks(final String name, final ITaskType taskType, final Boolean archiveFlag)
  {
    return cdcTask.getTasks(name, taskType, archiveFlag);
  }

  /**
   * The header-only variant of the same name, type and archive query.
   */
  @Override
  public SortedSet<Task> getTaskHeaders(final String name, final ITaskType taskType, final Boolean archiveFlag)
  {
    return cdcTask.getTaskHeaders(name, taskType, archiveFlag);
  }

  /**
   * Searches by parameter name and value; this method takes a concrete TaskType rather than
   * ITaskType.
   */
  @Override
  public SortedSet<Task> getTaskHeadersByParamNameAndOrValue(final String paramName, final String paramValue, final Boolean archiveFlag, TaskType taskType)
  {
    return cdcTask.getTaskHeadersByParamNameAndOrValue(paramName, paramValue, archiveFlag, taskType);
  }

  /**
   * The full-object variant of the parameter search.
   */
  @Override
  public SortedSet<Task> getTasksByParamNameAndOrValue(final String paramName, final String paramValue, final Boolean archiveFlag, TaskType taskType)
  {
    return cdcTask.getTasksByParamNameAndOrValue(paramName, paramValue, archiveFlag, taskType);
  }

  /**
   * Task names filtered by archive flag only.
   */
  @Override
  public SortedSet<String> getTaskNames(final Boolean archiveFlag)
  {
    return cdcTask.getTaskNames(archiveFlag);
  }

  /**
   * Task names filtered by type and archive flag.
   */
  @Override
  public SortedSet<String> getTaskNames(final ITaskType type, final Boolean archiveFlag)
  {
    return cdcTask.getTaskNames(type, archiveFlag);
  }

  /**
   * Returns a primitive int count from dc.
   */
  @Override
  public int getTaskInstanceCount(final Task taskHeader, final Boolean archiveFlag)
  {
    return cdcTask.getTaskInstanceCount(taskHeader, archiveFlag);
  }

  /**
   * Fetches a full instance from its header.
   */
  @Override
  public TaskInstance getTaskInstance(final TaskInstance taskInstanceHeader)
  {
    return cdcTask.getTaskInstance(taskInstanceHeader);
  }

  /**
   * Selected by a DateTime third argument. Sibling overloads take a String lifecycleId or a
   * Boolean archiveFlag, so a literal null there would make the call ambiguous at compile time.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstances(final String name, final ITaskType taskType, final DateTime startDateTime)
  {
    return cdcTask.getTaskInstances(name, taskType, startDateTime);
  }

  /**
   * The lifecycleId form of the instance lookup.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstances(final String name, final ITaskType taskType, final String lifecycleId)
  {
    return cdcTask.getTaskInstances(name, taskType, lifecycleId);
  }

  /**
   * Header-only lookup by start time.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstanceHeaders(final String name, final ITaskType taskType, final DateTime startDateTime)
  {
    return cdcTask.getTaskInstanceHeaders(name, taskType, startDateTime);
  }

  /**
   * Header-only lookup by lifecycleId.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstanceHeaders(final String name, final ITaskType taskType, final String lifecycleId)
  {
    return cdcTask.getTaskInstanceHeaders(name, taskType, lifecycleId);
  }

  /**
   * Saves one instance through dc.
   */
  @Override
  public void saveTaskInstance(final TaskInstance taskInstance)
  {
    cdcTask.saveTaskInstance(taskInstance);
  }

  /**
   * Bulk save takes a concrete Set of TaskInstance.
   */
  @Override
  public void saveTaskInstanceSet(final Set<TaskInstance> taskInstances)
  {
    cdcTask.saveTaskInstanceSet(taskInstances);
  }

  /**
   * Deletes one instance through dc.
   */
  @Override
  public void deleteTaskInstance(final TaskInstance taskInstance)
  {
    cdcTask.deleteTaskInstance(taskInstance);
  }

  /**
   * Instance headers for a Task object and archive flag.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstanceHeaders(final Task task, final Boolean archiveFlag)
  {
    return cdcTask.getTaskInstanceHeaders(task, archiveFlag);
  }

  /**
   * Instance headers by name, type and archive flag.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstanceHeaders(final String name, final ITaskType taskType, final Boolean archiveFlag)
  {
    return cdcTask.getTaskInstanceHeaders(name, taskType, archiveFlag);
  }

  /**
   * Full instances for a Task object and archive flag.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstances(final Task task, final Boolean archiveFlag)
  {
    return cdcTask.getTaskInstances(task, archiveFlag);
  }

  /**
   * Full instances by name, type and archive flag.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstances(final String name, final ITaskType taskType, final Boolean archiveFlag)
  {
    return cdcTask.getTaskInstances(name, taskType, archiveFlag);
  }

  /**
   * Header-only instance search by parameter name and value.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstanceHeadersByParamNameAndOrValue(final String paramName, final String paramValue, final Boolean archiveFlag,
      final TaskType taskType)
  {
    return cdcTask.getTaskInstanceHeadersByParamNameAndOrValue(paramName, paramValue, archiveFlag, taskType);
  }

  /**
   * Full-instance search by parameter name and value.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstancesByParamNameAndOrValue(final String paramName, final String paramValue, final Boolean archiveFlag, final TaskType taskType)
  {
    return cdcTask.getTaskInstancesByParamNameAndOrValue(paramName, paramValue, archiveFlag, taskType);
  }

  /**
   * Instance names filtered by archive flag.
   */
  @Override
  public SortedSet<String> getTaskInstanceNames(final Boolean archiveFlag)
  {
    return cdcTask.getTaskInstanceNames(archiveFlag);
  }

  /**
   * Instance names filtered by type and archive flag.
   */
  @Override
  public SortedSet<String> getTaskInstanceNamesForType(final ITaskType type, final Boolean archiveFlag)
  {
    return cdcTask.getTaskInstanceNamesForType(type, archiveFlag);
  }

  /**
   * The latest instance of a task, as dc determines it.
   */
  @Override
  public TaskInstance getLatest(final Task task)
  {
    return cdcTask.getLatest(task);
  }

  /**
   * Latest instance headers by name and concrete TaskType.
   */
  @Override
  public SortedSet<TaskInstance> getLatestTaskInstanceHeaders(String taskName, TaskType taskType)
  {
    return cdcTask.getLatestTaskInstanceHeaders(taskName, taskType);
  }

  /**
   * The full-object variant of the latest-instances query.
   */
  @Override
  public SortedSet<TaskInstance> getLatestTaskInstances(String taskName, TaskType taskType)
  {
    return cdcTask.getLatestTaskInstances(taskName, taskType);
  }

  /**
   * The latest instance narrowed to one status.
   */
  @Override
  public TaskInstance getLatest(final Task task, final TaskInstanceStatus status)
  {
    return cdcTask.getLatest(task, status);
  }

  /**
   * Reads the result attached to an instance header.
   */
  @Override
  public TaskInstanceResult getTaskInstanceResult(final TaskInstance taskInstanceHeader)
  {
    return cdcTask.getTaskInstanceResult(taskInstanceHeader);
  }

  /**
   * Saves a result against an instance.
   */
  @Override
  public void saveTaskInstanceResult(final TaskInstance taskInstance, final TaskInstanceResult result)
  {
    cdcTask.saveTaskInstanceResult(taskInstance, result);
  }

  /**
   * Removes asset result data between two dates.
   */
  @Override
  public void deleteTaskInstanceResultAssetData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate)
  {
    cdcTask.deleteTaskInstanceResultAssetData(taskInstance, startDate, endDate);
  }

  /**
   * Removes one PeriodAssetData record.
   */
  @Override
  public void deleteTaskInstanceResultAssetData(TaskInstance taskInstance, PeriodAssetData periodAssetData)
  {
    cdcTask.deleteTaskInstanceResultAssetData(taskInstance, periodAssetData);
  }

  /**
   * Removes entity result data between two dates.
   */
  @Override
  public void deleteTaskInstanceResultEntityData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate)
  {
    cdcTask.deleteTaskInstanceResultEntityData(taskInstance, startDate, endDate);
  }

  /**
   * Date-range entity delete limited to one TypeOfData.
   */
  @Override
  public void deleteTaskInstanceResultEntityDataByType(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, TypeOfData typeOfData)
  {
    cdcTask.deleteTaskInstanceResultEntityDataByType(taskInstance, startDate, endDate, typeOfData);
  }

  /**
   * Removes one PeriodEntityData record.
   */
  @Override
  public void deleteTaskInstanceResultEntityData(TaskInstance taskInstance, PeriodEntityData periodEntityData)
  {
    cdcTask.deleteTaskInstanceResultEntityData(taskInstance, periodEntityData);
  }

  /**
   * Removes one entity record limited to a TypeOfData.
   */
  @Override
  public void deleteTaskInstanceResultEntityDataByType(TaskInstance taskInstance, PeriodEntityData periodEntityData, TypeOfData typeOfData)
  {
    cdcTask.deleteTaskInstanceResultEntityDataByType(taskInstance, periodEntityData, typeOfData);
  }

  /**
   * Removes summary result data between two dates.
   */
  @Override
  public void deleteTaskInstanceResultSummaryData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate)
  {
    cdcTask.deleteTaskInstanceResultSummaryData(taskInstance, startDate, endDate);
  }

  /**
   * Removes one PeriodSummaryData record.
   */
  @Override
  public void deleteTaskInstanceResultSummaryData(TaskInstance taskInstance, PeriodSummaryData periodSummaryData)
  {
    cdcTask.deleteTaskInstanceResultSummaryData(taskInstance, periodSummaryData);
  }

  /**
   * Asset result rows for one asset across a date range.
   */
  @Override
  public Collection<PeriodAssetData> getTaskInstanceResultAssetData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
      final Asset asset)
  {
    return cdcTask.getTaskInstanceResultAssetData(taskInstanceHeader, startDate, endDate, asset);
  }

  /**
   * One statistic for one asset, keyed by date.
   */
  @Override
  public Map<LocalDate, ?> getTaskInstanceResultAssetData(TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate, Asset asset,
      String statisticName)
  {
    return cdcTask.getTaskInstanceResultAssetData(taskInstanceHeader, startDate, endDate, asset, statisticName);
  }

  /**
   * Convenience form with no row limit. It forwards -1 as rowLimit to dc's five-argument overload,
   * which is where this class's own rowLimit version also ends up.
   */
  public Collection<PeriodEntityData> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
                                                                      final String entityName)
  {
    // -1 is passed as given, and this class places no limit on the rows itself.
    return cdcTask.getTaskInstanceResultEntityData(taskInstanceHeader, startDate, endDate, entityName, -1);
  }

  /**
   * Takes an explicit rowLimit, which reaches dc unchanged.
   */
  @Override
  public Collection<PeriodEntityData> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
                                                                      final String entityName, final int rowLimit)
  {
    return cdcTask.getTaskInstanceResultEntityData(taskInstanceHeader, startDate, endDate, entityName, rowLimit);
  }

  /**
   * Same shortcut for the TypeOfData form: -1 fills the missing rowLimit.
   */
  public Collection<PeriodEntityData> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
                                                                      final String entityName, final TypeOfData typeOfData)
  {
    // Calls the six-argument delegate overload directly.
    return cdcTask.getTaskInstanceResultEntityData(taskInstanceHeader, startDate, endDate, entityName, typeOfData, -1);
  }

  /**
   * Explicit rowLimit with a TypeOfData filter.
   */
  @Override
  public Collection<PeriodEntityData> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
                                                                      final String entityName, final TypeOfData typeOfData, final int rowLimit)
  {
    return cdcTask.getTaskInstanceResultEntityData(taskInstanceHeader, startDate, endDate, entityName, typeOfData, rowLimit);
  }

  /**
   * One statistic for all entities, as a date-keyed nested map.
   */
  @Override
  public Map<LocalDate, Map<String, ?>> getTaskInstanceResultEntityStatisticData(final TaskInstance taskInstanceHeader, final LocalDate startDate,
      final LocalDate endDate, final String statisticName)
  {
    // Passed through with no row limit argument.
    return cdcTask.getTaskInstanceResultEntityStatisticData(taskInstanceHeader, startDate, endDate, statisticName);
  }

  /**
   * Statistic-by-entity shortcut that fills rowLimit with -1.
   */
  public Map<LocalDate, ?> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
      final String entityName, final String statisticName)
  {
    // Calls the rowLimit overload on dc directly, not the one in this class.
    return cdcTask.getTaskInstanceResultEntityData(taskInstanceHeader, startDate, endDate, entityName, statisticName, -1);
  }

  /**
   * Explicit rowLimit form of the entity statistic query.
   */
  @Override
  public Map<LocalDate, ?> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
      final String entityName, final String statisticName, final int rowLimit)
  {
    // Forwarded unchanged to dc.
    return cdcTask.getTaskInstanceResultEntityData(taskInstanceHeader, startDate, endDate, entityName, statisticName, rowLimit);
  }

  /**
   * Column-name form for a single date. rowLimit is filled with -1 before reaching dc.
   */
  public Map<String, Map<String, ?>> getTaskInstanceResultEntityData(final TaskInstance taskInstance, final LocalDate date, final Set<String> columnDisplayNames)
  {
    // Uses dc's four-argument overload, with the date and columns kept as given.
    return cdcTask.getTaskInstanceResultEntityData(taskInstance, date, columnDisplayNames, -1);
  }

  /**
   * Explicit rowLimit for the column-name query.
   */
  @Override
  public Map<String, Map<String, ?>> getTaskInstanceResultEntityData(final TaskInstance taskInstance, final LocalDate date, final Set<String> columnDisplayNames,
      final int rowLimit)
  {
    return cdcTask.getTaskInstanceResultEntityData(taskInstance, date, columnDisplayNames, rowLimit);
  }

  /**
   * Summary rows over a date range, with -1 standing in for the absent rowLimit.
   */
  public Collection<PeriodSummaryData> getTaskInstanceResultSummaryData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate)
  {
    // Calls the four-argument summary overload on dc.
    return cdcTask.getTaskInstanceResultSummaryData(taskInstanceHeader, startDate, endDate, -1);
  }

  /**
   * Explicit rowLimit for summary rows.
   */
  @Override
  public Collection<PeriodSummaryData> getTaskInstanceResultSummaryData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
      final int rowLimit)
  {
    return cdcTask.getTaskInstanceResultSummaryData(taskInstanceHeader, startDate, endDate, rowLimit);
  }

  /**
   * One summary statistic keyed by date, with -1 as rowLimit.
   */
  public Map<LocalDate, ?> getTaskInstanceResultSummaryData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
      final String statisticName)
  {
    // Calls the five-argument summary statistic overload on dc.
    return cdcTask.getTaskInstanceResultSummaryData(taskInstanceHeader, startDate, endDate, statisticName, -1);
  }

  /**
   * Explicit rowLimit for the summary statistic query.
   */
  @Override
  public Map<LocalDate, ?> getTaskInstanceResultSummaryData(final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
      final String statisticName, final int rowLimit)
  {
    return cdcTask.getTaskInstanceResultSummaryData(taskInstanceHeader, startDate, endDate, statisticName, rowLimit);
  }

  /**
   * Saves one asset result record.
   */
  @Override
  public void saveTaskInstanceResultAssetData(final TaskInstance taskInstance, final PeriodAssetData result)
  {
    cdcTask.saveTaskInstanceResultAssetData(taskInstance, result);
  }

  /**
   * Saves a set of asset result records.
   */
  @Override
  public void saveTaskInstanceResultAssetData(final TaskInstance taskInstance, final Set<PeriodAssetData> result)
  {
    cdcTask.saveTaskInstanceResultAssetData(taskInstance, result);
  }

  /**
   * The replace variant, as distinct from the additive save above; dc decides what is dropped.
   */
  @Override
  public void replaceTaskInstanceResultAssetData(TaskInstance taskInstance, Set<PeriodAssetData> result)
  {
    cdcTask.replaceTaskInstanceResultAssetData(taskInstance, result);
  }

  /**
   * Saves one entity result record.
   */
  @Override
  public void saveTaskInstanceResultEntityData(final TaskInstance taskInstance, final PeriodEntityData result)
  {
    cdcTask.saveTaskInstanceResultEntityData(taskInstance, result);
  }

  /**
   * Saves a set of entity result records.
   */
  @Override
  public void saveTaskInstanceResultEntityData(final TaskInstance taskInstance, final Set<PeriodEntityData> result)
  {
    cdcTask.saveTaskInstanceResultEntityData(taskInstance, result);
  }

  /**
   * Saves a set of entity records tagged with a TypeOfData.
   */
  @Override
  public void saveTaskInstanceResultEntityData(final TaskInstance taskInstance, final Set<PeriodEntityData> result, final TypeOfData typeOfData)
  {
    cdcTask.saveTaskInstanceResultEntityData(taskInstance, result, typeOfData);
  }

  /**
   * Replaces the entity result set.
   */
  @Override
  public void replaceTaskInstanceResultEntityDataSet(TaskInstance taskInstance, Set<PeriodEntityData> result)
  {
    cdcTask.replaceTaskInstanceResultEntityDataSet(taskInstance, result);
  }

  /**
   * Replaces the entity result set for one TypeOfData.
   */
  @Override
  public void replaceTaskInstanceResultEntityDataSet(TaskInstance taskInstance, Set<PeriodEntityData> result, TypeOfData typeOfData)
  {
    cdcTask.replaceTaskInstanceResultEntityDataSet(taskInstance, result, typeOfData);
  }

  /**
   * Saves one summary record.
   */
  @Override
  public void saveTaskInstanceResultSummaryData(final TaskInstance taskInstance, final PeriodSummaryData result)
  {
    cdcTask.saveTaskInstanceResultSummaryData(taskInstance, result);
  }

  /**
   * Saves a set of summary records.
   */
  @Override
  public void saveTaskInstanceResultSummaryData(final TaskInstance taskInstance, final Set<PeriodSummaryData> result)
  {
    cdcTask.saveTaskInstanceResultSummaryData(taskInstance, result);
  }

  /**
   * The country methods go straight to dc through cdcCountry, keyed by ISO country code.
   */
  @Override
  public Country getCountry(String isoCountryCode)
  {
    return cdcCountry.getCountry(isoCountryCode);
  }

  /**
   * Countries for a given set of ISO codes.
   */
  @Override
  public SortedSet<Country> getCountrySet(Set<String> isoCodes)
  {
    return cdcCountry.getCountrySet(isoCodes);
  }

  /**
   * All countries, sorted.
   */
  @Override
  public SortedSet<Country> getCountrySet()
  {
    return cdcCountry.getCountrySet();
  }

  /**
   * Saves one country through dc.
   */
  @Override
  public void saveCountry(Country country)
  {
    cdcCountry.saveCountry(country);
  }

  /**
   * Bulk save of any Country subtype set.
   */
  @Override
  public void saveCountrySet(Set<? extends Country> countries)
  {
    cdcCountry.saveCountrySet(countries);
  }

  /**
   * Deletes one country by code.
   */
  @Override
  public void deleteCountry(String isoCountryCode)
  {
    cdcCountry.deleteCountry(isoCountryCode);
  }

  /**
   * Deletes several countries by code.
   */
  @Override
  public void deleteCountrySet(Set<String> isoCountryCodes)
  {
    cdcCountry.deleteCountrySet(isoCountryCodes);
  }

  /**
   * The country attribute methods start here, routed through the
   * CachingDataControllerCountryAttribute decorator. This one filters by tag and names.
   */
  @Override
  public Set<AttributeEntity> getCountryAttributeEntities(final Tag tag, final Set<String> names)
  {
    return cdcCountryAttribute.getCountryAttributeEntities(tag, names);
  }

  /**
   * Fetches a country attribute from its header.
   */
  @Override
  public CountryAttribute<?> getCountryAttribute(final CountryAttribute<?> attributeHeader)
  {
    return cdcCountryAttribute.getCountryAttribute(attributeHeader);
  }

  /**
   * Name-and-date form of the country attribute lookup.
   */
  @Override
  public CountryAttribute<?> getCountryAttribute(final String name, final LocalDate date)
  {
    return cdcCountryAttribute.getCountryAttribute(name, date);
  }

  /**
   * Headers for a name over a date range.
   */
  @Override
  public SortedSet<CountryAttribute<?>> getCountryAttributeHeaders(final String name, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcCountryAttribute.getCountryAttributeHeaders(name, startDate, endDate);
  }

  /**
   * Sorted dates for a country attribute within a range.
   */
  @Override
  public SortedSet<LocalDate> getCountryAttributeDates(final String attributeName, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcCountryAttribute.getCountryAttributeDates(attributeName, startDate, endDate);
  }

  /**
   * All country attribute names.
   */
  @Override
  public SortedSet<String> getCountryAttributeNames()
  {
    return cdcCountryAttribute.getCountryAttributeNames();
  }

  /**
   * Headers selected by tag.
   */
  @Override
  public SortedSet<CountryAttribute<?>> getCountryAttributeHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcCountryAttribute.getCountryAttributeHeadersForTag(tag, startDate, endDate);
  }

  /**
   * Names for one tag.
   */
  @Override
  public SortedSet<String> getCountryAttributeNamesForTag(final Tag tag)
  {
    return cdcCountryAttribute.getCountryAttributeNamesForTag(tag);
  }

  /**
   * Reverse lookup from a country attribute name to its tags.
   */
  @Override
  public Set<Tag> getTagsForCountryAttributeName(String name)
  {
    return cdcCountryAttribute.getTagsForCountryAttributeName(name);
  }

  /**
   * Saves one country attribute through the decorator.
   */
  @Override
  public void saveCountryAttribute(final CountryAttribute<?> attribute)
  {
    cdcCountryAttribute.saveCountryAttribute(attribute);
  }

  /**
   * Bulk save of a concrete Set of country attributes.
   */
  @Override
  public void saveCountryAttributes(final Set<CountryAttribute<?>> attributes)
  {
    cdcCountryAttribute.saveCountryAttributes(attributes);
  }

  /**
   * The update variant, as distinct from the save above.
   */
  @Override
  public void updateCountryAttributes(final Set<CountryAttribute<?>> countries)
  {
    cdcCountryAttribute.updateCountryAttributes(countries);
  }

  /**
   * Creates the entity record through the decorator.
   */
  @Override
  public void createCountryAttributeEntity(final AttributeEntity entity)
  {
    cdcCountryAttribute.createCountryAttributeEntity(entity);
  }

  /**
   * Reads the entity record by name.
   */
  @Override
  public AttributeEntity getCountryAttributeEntity(final String name)
  {
    return cdcCountryAttribute.getCountryAttributeEntity(name);
  }

  /**
   * Dates available for a name between minDate and maxDate.
   */
  @Override
  public SortedSet<LocalDate> getCountryAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate)
  {
    return cdcCountryAttribute.getCountryAttributeDateRange(name, minDate, maxDate);
  }

  /**
   * Updates the entity record.
   */
  @Override
  public void updateCountryAttributeEntity(final AttributeEntity entity)
  {
    cdcCountryAttribute.updateCountryAttributeEntity(entity);
  }

  /**
   * Back to task results: this goes through cdcTask, which is dc, and takes an end date plus a
   * dateLimit instead of a start date.
   */
  @Override
  public Collection<PeriodEntityData> getTaskInstanceResultEntityDataWithDateLimit(TaskInstance taskInstanceHeader, LocalDate endDate, String entityName,
      int dateLimit)
  {
    return cdcTask.getTaskInstanceResultEntityDataWithDateLimit(taskInstanceHeader, endDate, entityName, dateLimit);
  }

  /**
   * The statistic form of the date-limited entity query.
   */
  @Override
  public Map<LocalDate, ?> getTaskInstanceResultEntityDataWithDateLimit(TaskInstance taskInstanceHeader, LocalDate endDate, String entityName,
      String statisticName, int dateLimit)
  {
    return cdcTask.getTaskInstanceResultEntityDataWithDateLimit(taskInstanceHeader, endDate, entityName, statisticName, dateLimit);
  }

  /**
   * The TypeOfData form of the date-limited entity query.
   */
  @Override
  public Collection<PeriodEntityData> getTaskInstanceResultEntityDataWithDateLimit(TaskInstance taskInstanceHeader, LocalDate endDate, String entityName,
      TypeOfData typeOfData, int dateLimit)
  {
    return cdcTask.getTaskInstanceResultEntityDataWithDateLimit(taskInstanceHeader, endDate, entityName, typeOfData, dateLimit);
  }

  /**
   * Saves corporate actions for one asset and date through dc. The encrypted flag is passed along
   * as given.
   */
  @Override
  public void saveCorporateActions(final Asset asset, final LocalDate date, final Set<CorporateAction> corporateActions, final boolean encrypted)
  {
    cdcCorporateAction.saveCorporateActions(asset, date, corporateActions, encrypted);
  }

  /**
   * Existence check for a task by name and type, as a primitive boolean.
   */
  @Override
  public boolean taskExists(final String taskName, final ITaskType taskType)
  {
    return cdcTask.taskExists(taskName, taskType);
  }

  /**
   * Metadata lookup keyed by two names, going straight to dc.
   */
  @Override
  public AttributeTimeSeriesMetadata<?> getAttributeTimeSeriesMetadata(final String name, final String attributeName)
  {
    return cdcAttributeTimeSeriesMetadata.getAttributeTimeSeriesMetadata(name, attributeName);
  }

  /**
   * Saves metadata through dc.
   */
  @Override
  public void saveAttributeTimeSeriesMetadata(final AttributeTimeSeriesMetadata<?> entity)
  {
    cdcAttributeTimeSeriesMetadata.saveAttributeTimeSeriesMetadata(entity);
  }

  /**
   * Corporate actions for a set of assets over a date range.
   */
  @Override
  public Set<CorporateAction> getCorporateActions(final Set<Asset> assets, final LocalDate startDate, final LocalDate endDate)
  {
    return cdcCorporateAction.getCorporateActions(assets, startDate, endDate);
  }

  /**
   * The custom corporate-action variant of the same range query.
   */
  @Override
  public Set<CorporateAction> getCustomCorporateActions(Set<Asset> assets, LocalDate startDate, LocalDate endDate)
  {
    return cdcCorporateAction.getCustomCorporateActions(assets, startDate, endDate);
  }

  /**
   * Bulk save keyed by Pair of asset and date, with one encrypted flag for the whole map.
   */
  @Override
  public void saveCorporateActionsBulk(final Map<Pair<Asset, LocalDate>, Set<CorporateAction>> corporateActionsMap, final boolean encrypted)
  {
    cdcCorporateAction.saveCorporateActionsBulk(corporateActionsMap, encrypted);
  }

  /**
   * sequenceNumber is a boxed Integer, so a null reaches dc unchanged.
   */
  @Override
  public void deleteCorporateActions(final Asset asset, final LocalDate date, final Integer sequenceNumber)
  {
    cdcCorporateAction.deleteCorporateActions(asset, date, sequenceNumber);
  }

  /**
   * One statistic for every asset, as a date-keyed nested map.
   */
  @Override
  public Map<LocalDate, Map<String, ?>> getTaskInstanceResultAllAssetsData(TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate,
      String statisticName)
  {
    return cdcTask.getTaskInstanceResultAllAssetsData(taskInstanceHeader, startDate, endDate, statisticName);
  }

  /**
   * Reads the schema version from dc.
   */
  @Override
  public ApiSchemaVersion getSchemaVersion()
  {
    return cdcVersion.getSchemaVersion();
  }

  /**
   * The user methods go straight to dc through cdcUser, starting with saving a default access
   * model.
   */
  @Override
  public void saveUserDefaultAccessModel(User user, AccessModel defaultAccessModel)
  {
    cdcUser.saveUserDefaultAccessModel(user, defaultAccessModel);
  }

  /**
   * Reads the user's default access model.
   */
  @Override
  public AccessModel getUserDefaultAccessModel(User user)
  {
    return cdcUser.getUserDefaultAccessModel(user);
  }

  /**
   * Takes the old user by name and the new user as an object.
   */
  @Override
  public void reassignUser(String oldUserName, User newUserName)
  {
    cdcUser.reassignUser(oldUserName, newUserName);
  }

  /**
   * Deletes a user by name.
   */
  @Override
  public void deleteUser(String userName)
  {
    cdcUser.deleteUser(userName);
  }

  /**
   * Reads a user by name.
   */
  @Override
  public User getUser(String userName)
  {
    return cdcUser.getUser(userName);
  }

  /**
   * Users holding one Role, as a NavigableSet.
   */
  @Override
  public NavigableSet<User> getUsersByRole(Role role)
  {
    return cdcUser.getUsersByRole(role);
  }

  /**
   * All users.
   */
  @Override
  public NavigableSet<User> getAllUsers()
  {
    return cdcUser.getAllUsers();
  }

  /**
   * Active users only; what counts as active is decided by dc.
   */
  @Override
  public NavigableSet<User> getActiveUsers()
  {
    return cdcUser.getActiveUsers();
  }

  /**
   * Boxed Boolean existence check.
   */
  @Override
  public Boolean existsUser(String userName)
  {
    return cdcUser.existsUser(userName);
  }

  /**
   * A Multimap from each user to the groups they manage, for one Role.
   */
  @Override
  public Multimap<User, Group> getUsersAndGroupsTheyManageByRole(Role role)
  {
    return cdcUser.getUsersAndGroupsTheyManageByRole(role);
  }

  /**
   * The stress-test event methods go straight to dc through cdcStressTestEvent.
   */
  @Override
  public void saveStressTestEvent(HistoricalStressTestingEvent stressTestEvent)
  {
    cdcStressTestEvent.saveStressTestEvent(stressTestEvent);
  }

  /**
   * Deletes an event by name.
   */
  @Override
  public void deleteStressTestEvent(String stressTestEventName)
  {
    cdcStressTestEvent.deleteStressTestEvent(stressTestEventName);
  }

  /**
   * Reads an event by name.
   */
  @Override
  public HistoricalStressTestingEvent getStressTestEvent(String stressTestEventName)
  {
    return cdcStressTestEvent.getStressTestEvent(stressTestEventName);
  }

  /**
   * All events, as a NavigableSet.
   */
  @Override
  public NavigableSet<HistoricalStressTestingEvent> getAllStressTestEvents()
  {
    return cdcStressTestEvent.getAllStressTestEvents();
  }

  /**
   * Boxed Boolean existence check.
   */
  @Override
  public Boolean existsStressTestEvent(String stressTestEventName)
  {
    return cdcStressTestEvent.existsStressTestEvent(stressTestEventName);
  }

  /**
   * The password arrives already encoded and is passed on as is; nothing here encodes it.
   */
  @Override
  public void createUser(User user, String encodedPassword)
  {
    cdcUser.createUser(user, encodedPassword);
  }

  /**
   * Updates the user record through dc.
   */
  @Override
  public void updateUser(User user)
  {
    cdcUser.updateUser(user);
  }

  /**
   * Passes the old and new encoded passwords through unchanged.
   */
  @Override
  public void updatePassword(String username, String oldEncodedPassword, String newEncodedPassword)
  {
    cdcUser.updatePassword(username, oldEncodedPassword, newEncodedPassword);
  }

  /**
   * Saves a task with its access model, still going directly to dc.
   */
  @Override
  public void saveTask(final Task task, final AccessModel accessModel)
  {
    cdcTask.saveTask(task, accessModel);
  }

  /**
   * Map overload pairing each task with its access model.
   */
  @Override
  public void saveTaskSet(final Map<? extends Task, AccessModel> tasks)
  {
    cdcTask.saveTaskSet(tasks);
  }

  /**
   * Access models for tasks are keyed by name plus type.
   */
  @Override
  public void saveTaskAccessModel(final String taskName, final ITaskType type, final AccessModel accessModel)
  {
    cdcTask.saveTaskAccessModel(taskName, type, accessModel);
  }

  /**
   * Reads a task's access model by name and type.
   */
  @Override
  public AccessModel getTaskAccessModel(final String taskName, final ITaskType type)
  {
    return cdcTask.getTaskAccessModel(taskName, type);
  }

  /**
   * Returns Task objects visible to a user, not names as the other domains do.
   */
  @Override
  public SortedSet<Task> getTasksVisibleToUser(final String userName)
  {
    return cdcTask.getTasksVisibleToUser(userName);
  }

  /**
   * Task objects visible to a group.
   */
  @Override
  public SortedSet<Task> getTasksVisibleToGroup(final String groupName)
  {
    return cdcTask.getTasksVisibleToGroup(groupName);
  }

  /**
   * Group and type filter, with the group first.
   */
  @Override
  public Set<Task> getTasksByTypeAndGroup(final String groupName, final ITaskType type)
  {
    return cdcTask.getTasksByTypeAndGroup(groupName, type);
  }

  /**
   * Keyed by Task rather than by name.
   */
  @Override
  public Map<Task, AccessModel> getAccessModelForAllTasks()
  {
    return cdcTask.getAccessModelForAllTasks();
  }

  /**
   * Type and owner filter returning full tasks.
   */
  @Override
  public Set<Task> getTasksByTypeAndOwner(ITaskType type, String ownerUsername)
  {
    return cdcTask.getTasksByTypeAndOwner(type, ownerUsername);
  }

  /**
   * Header-only form of the type and owner filter.
   */
  @Override
  public Set<Task> getTasksHeadersByTypeAndOwner(ITaskType type, String ownerUsername)
  {
    return cdcTask.getTasksHeadersByTypeAndOwner(type, ownerUsername);
  }

  /**
   * Boxed Boolean check on access-model write rights.
   */
  @Override
  public Boolean userCanWriteTaskAccessModel(final String taskName, final ITaskType type)
  {
    return cdcTask.userCanWriteTaskAccessModel(taskName, type);
  }

  /**
   * Boxed Boolean write check.
   */
  @Override
  public Boolean userCanWriteTask(String taskName, ITaskType type)
  {
    return cdcTask.userCanWriteTask(taskName, type);
  }

  /**
   * Boxed Boolean read check.
   */
  @Override
  public Boolean userCanReadTask(String taskName, ITaskType type)
  {
    return cdcTask.userCanReadTask(taskName, type);
  }

  /**
   * Each DateRange method in this run goes to its own domain's decorator. This one uses the
   * attribute decorator.
   */
  @Override
  public SortedSet<LocalDate> getAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate)
  {
    return cdcAttribute.getAttributeDateRange(name, minDate, maxDate);
  }

  /**
   * Uses the classification decorator.
   */
  @Override
  public SortedSet<LocalDate> getClassificationDateRange(String name, LocalDate minDate, LocalDate maxDate)
  {
    return cdcClassification.getClassificationDateRange(name, minDate, maxDate);
  }

  /**
   * Uses the scheme decorator.
   */
  @Override
  public SortedSet<LocalDate> getClassificationSchemeDateRange(String name, LocalDate minDate, LocalDate maxDate)
  {
    return cdcClassificationScheme.getClassificationSchemeDateRange(name, minDate, maxDate);
  }

  /**
   * Uses the currency attribute decorator.
   */
  @Override
  public SortedSet<LocalDate> getCurrencyAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeDateRange(name, minDate, maxDate);
  }

  /**
   * Uses the risk model decorator.
   */
  @Override
  public SortedSet<LocalDate> getFactorRiskModelDateRange(String name, LocalDate minDate, LocalDate maxDate)
  {
    return cdcFactorRiskModel.getFactorRiskModelDateRange(name, minDate, maxDate);
  }

  /**
   * Uses the portfolio decorator.
   */
  @Override
  public SortedSet<LocalDate> getPortfolioDateRange(String name, LocalDate minDate, LocalDate maxDate)
  {
    return cdcPortfolio.getPortfolioDateRange(name, minDate, maxDate);
  }

  /**
   * Reads a classification entity by name through its decorator.
   */
  @Override
  public ClassificationEntity getClassificationEntity(String name)
  {
    return cdcClassification.getClassificationEntity(name);
  }

  /**
   * Reads a scheme entity by name.
   */
  @Override
  public ClassificationSchemeEntity getClassificationSchemeEntity(String name)
  {
    return cdcClassificationScheme.getClassificationSchemeEntity(name);
  }

  /**
   * Plain creation of a scheme entity, without an access model.
   */
  @Override
  public void createClassificationSchemeEntity(ClassificationSchemeEntity entity)
  {
    cdcClassificationScheme.createClassificationSchemeEntity(entity);
  }

  /**
   * Reads a risk model entity by name.
   */
  @Override
  public FactorRiskModelEntity getFactorRiskModelEntity(String name)
  {
    return cdcFactorRiskModel.getFactorRiskModelEntity(name);
  }

  /**
   * Date range for a factor attribute.
   */
  @Override
  public SortedSet<LocalDate> getFactorAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate)
  {
    return cdcFactorAttribute.getFactorAttributeDateRange(name, minDate, maxDate);
  }

  /**
   * Reads a factor attribute entity.
   */
  @Override
  public AttributeEntity getFactorAttributeEntity(String name)
  {
    return cdcFactorAttribute.getFactorAttributeEntity(name);
  }

  /**
   * Creates a factor attribute entity.
   */
  @Override
  public void createFactorAttributeEntity(AttributeEntity entity)
  {
    cdcFactorAttribute.createFactorAttributeEntity(entity);
  }

  /**
   * All factor attribute entities.
   */
  @Override
  public Set<AttributeEntity> getFactorAttributeEntities()
  {
    return cdcFactorAttribute.getFactorAttributeEntities();
  }

  /**
   * Factor attribute entities for one tag.
   */
  @Override
  public Set<AttributeEntity> getFactorAttributeEntities(Tag tag)
  {
    return cdcFactorAttribute.getFactorAttributeEntities(tag);
  }

  /**
   * Attribute entities for one tag.
   */
  @Override
  public Set<AttributeEntity> getAttributeEntities(Tag tag)
  {
    return cdcAttribute.getAttributeEntities(tag);
  }

  /**
   * Attribute entities for a set of names.
   */
  @Override
  public Set<AttributeEntity> getAttributeEntities(Set<String> names)
  {
    return cdcAttribute.getAttributeEntities(names);
  }

  /**
   * Attribute entities for a tag and names together.
   */
  @Override
  public Set<AttributeEntity> getAttributeEntities(Tag tag, Set<String> names)
  {
    return cdcAttribute.getAttributeEntities(tag, names);
  }

  /**
   * Factor attribute entities for a set of names.
   */
  @Override
  public Set<AttributeEntity> getFactorAttributeEntities(Set<String> names)
  {
    return cdcFactorAttribute.getFactorAttributeEntities(names);
  }

  /**
   * Factor attribute entities for a tag and names together.
   */
  @Override
  public Set<AttributeEntity> getFactorAttributeEntities(Tag tag, Set<String> names)
  {
    return cdcFactorAttribute.getFactorAttributeEntities(tag, names);
  }

  /**
   * Model entities active in a range; the tag comes last here.
   */
  @Override
  public Set<FactorRiskModelEntity> getActiveFactorRiskModelEntities(LocalDate startDate, LocalDate endDate, Tag tag)
  {
    return cdcFactorRiskModel.getActiveFactorRiskModelEntities(startDate, endDate, tag);
  }

  /**
   * Model entities for a tag and names.
   */
  @Override
  public Set<FactorRiskModelEntity> getFactorRiskModelEntities(Tag tag, Set<String> names)
  {
    return cdcFactorRiskModel.getFactorRiskModelEntities(tag, names);
  }

  /**
   * Classification entities for a tag and names.
   */
  @Override
  public Set<ClassificationEntity> getClassificationEntities(Tag tag, Set<String> names)
  {
    return cdcClassification.getClassificationEntities(tag, names);
  }

  /**
   * All scheme entities.
   */
  @Override
  public Set<ClassificationSchemeEntity> getClassificationSchemeEntities()
  {
    return cdcClassificationScheme.getClassificationSchemeEntities();
  }

  /**
   * Scheme entities for a set of names.
   */
  @Override
  public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Set<String> names)
  {
    return cdcClassificationScheme.getClassificationSchemeEntities(names);
  }

  /**
   * Scheme entities for one tag.
   */
  @Override
  public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Tag tag)
  {
    return cdcClassificationScheme.getClassificationSchemeEntities(tag);
  }

  /**
   * Scheme entities for a tag and names.
   */
  @Override
  public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Tag tag, Set<String> names)
  {
    return cdcClassificationScheme.getClassificationSchemeEntities(tag, names);
  }

  /**
   * Classification entities active in a range; the tag comes first here.
   */
  @Override
  public Set<ClassificationEntity> getActiveClassificationEntities(Tag tag, LocalDate startDate, LocalDate endDate)
  {
    return cdcClassification.getActiveClassificationEntities(tag, startDate, endDate);
  }

  /**
   * All currency attribute entities.
   */
  @Override
  public Set<AttributeEntity> getCurrencyAttributeEntities()
  {
    return cdcCurrencyAttribute.getCurrencyAttributeEntities();
  }

  /**
   * Currency attribute entities for a set of names.
   */
  @Override
  public Set<AttributeEntity> getCurrencyAttributeEntities(Set<String> names)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeEntities(names);
  }

  /**
   * Currency attribute entities for one tag.
   */
  @Override
  public Set<AttributeEntity> getCurrencyAttributeEntities(Tag tag)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeEntities(tag);
  }

  /**
   * Currency attribute entities for a tag and names.
   */
  @Override
  public Set<AttributeEntity> getCurrencyAttributeEntities(Tag tag, Set<String> names)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeEntities(tag, names);
  }

  /**
   * Reads one currency attribute entity.
   */
  @Override
  public AttributeEntity getCurrencyAttributeEntity(String name)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeEntity(name);
  }

  /**
   * Creates a currency attribute entity.
   */
  @Override
  public void createCurrencyAttributeEntity(AttributeEntity entity)
  {
    cdcCurrencyAttribute.createCurrencyAttributeEntity(entity);
  }

  /**
   * Each update...Entity method in this run goes to the matching decorator, not to dc.
   */
  @Override
  public void updateAttributeEntity(AttributeEntity attributeEntity)
  {
    cdcAttribute.updateAttributeEntity(attributeEntity);
  }

  /**
   * Uses the scheme decorator.
   */
  @Override
  public void updateClassificationSchemeEntity(ClassificationSchemeEntity entity)
  {
    cdcClassificationScheme.updateClassificationSchemeEntity(entity);
  }

  /**
   * Uses the currency attribute decorator.
   */
  @Override
  public void updateCurrencyAttributeEntity(AttributeEntity entity)
  {
    cdcCurrencyAttribute.updateCurrencyAttributeEntity(entity);
  }

  /**
   * Uses the factor attribute decorator.
   */
  @Override
  public void updateFactorAttributeEntity(AttributeEntity entity)
  {
    cdcFactorAttribute.updateFactorAttributeEntity(entity);
  }

  /**
   * Uses the classification decorator.
   */
  @Override
  public void updateClassificationEntity(ClassificationEntity entity)
  {
    cdcClassification.updateClassificationEntity(entity);
  }

  /**
   * Uses the risk model decorator.
   */
  @Override
  public void updateFactorRiskModelEntity(FactorRiskModelEntity model)
  {
    cdcFactorRiskModel.updateFactorRiskModelEntity(model);
  }

  /**
   * Returns the alias as a Pair of attribute name and date.
   */
  @Override
  public Pair<String, LocalDate> getAttributeAlias(String attName, LocalDate date)
  {
    return cdcAttribute.getAttributeAlias(attName, date);
  }

  /**
   * Records that an attribute on one date aliases another attribute on another date.
   */
  @Override
  public void saveAttributeAlias(String attName, LocalDate date, String aliasAttName, LocalDate aliasDate)
  {
    cdcAttribute.saveAttributeAlias(attName, date, aliasAttName, aliasDate);
  }

  /**
   * Save overload with no encryption type.
   */
  @Override
  public void saveFactorRiskModel(FactorRiskModel entity)
  {
    cdcFactorRiskModel.saveFactorRiskModel(entity);
  }

  /**
   * Bulk save without encryption.
   */
  @Override
  public void saveFactorRiskModelSet(Set<? extends FactorRiskModel> entities)
  {
    cdcFactorRiskModel.saveFactorRiskModelSet(entities);
  }

  /**
   * Saves a model with its attributes but no encryption.
   */
  @Override
  public void saveFactorRiskModel(FactorRiskModel entity, Set<Attribute<?>> frmAttributes)
  {
    cdcFactorRiskModel.saveFactorRiskModel(entity, frmAttributes);
  }

  /**
   * Adds the sparse-name set to the save with attributes.
   */
  @Override
  public void saveFactorRiskModel(FactorRiskModel entity, Set<Attribute<?>> frmAttributes, Set<String> sparseAttributesNames)
  {
    cdcFactorRiskModel.saveFactorRiskModel(entity, frmAttributes, sparseAttributesNames);
  }

  /**
   * Active scheme names within a range.
   */
  @Override
  public SortedSet<String> getActiveClassificationSchemeNames(LocalDate startDate, LocalDate endDate)
  {
    return cdcClassificationScheme.getActiveClassificationSchemeNames(startDate, endDate);
  }

  /**
   * Active scheme names for one tag.
   */
  @Override
  public SortedSet<String> getActiveClassificationSchemeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate)
  {
    return cdcClassificationScheme.getActiveClassificationSchemeNamesForTag(tag, startDate, endDate);
  }

  /**
   * Active country attribute names within a range.
   */
  @Override
  public SortedSet<String> getActiveCountryAttributeNames(LocalDate startDate, LocalDate endDate)
  {
    return cdcCountryAttribute.getActiveCountryAttributeNames(startDate, endDate);
  }

  /**
   * Active country attribute names for one tag.
   */
  @Override
  public SortedSet<String> getActiveCountryAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate)
  {
    return cdcCountryAttribute.getActiveCountryAttributeNamesForTag(tag, startDate, endDate);
  }

  /**
   * The group methods go straight to dc through cdcGroup.
   */
  @Override
  public void saveGroup(Group group)
  {
    cdcGroup.saveGroup(group);
  }

  /**
   * Deletes a group by name.
   */
  @Override
  public void deleteGroup(String groupName)
  {
    cdcGroup.deleteGroup(groupName);
  }

  /**
   * Adds a user to a group by names, with the user first.
   */
  @Override
  public void addUserToGroup(String userName, String groupName)
  {
    cdcGroup.addUserToGroup(userName, groupName);
  }

  /**
   * Removes a user from a group.
   */
  @Override
  public void removeUserFromGroup(String userName, String groupName)
  {
    cdcGroup.removeUserFromGroup(userName, groupName);
  }

  /**
   * Reads a group by name.
   */
  @Override
  public Group getGroup(String groupName)
  {
    return cdcGroup.getGroup(groupName);
  }

  /**
   * All groups.
   */
  @Override
  public NavigableSet<Group> getAllGroups()
  {
    return cdcGroup.getAllGroups();
  }

  /**
   * The groups a user is in.
   */
  @Override
  public NavigableSet<Group> getGroupsUserBelongsTo(String userName)
  {
    return cdcGroup.getGroupsUserBelongsTo(userName);
  }

  /**
   * Returns the member names of a group rather than User objects.
   */
  @Override
  public NavigableSet<String> getUsersInGroup(String groupName)
  {
    return cdcGroup.getUsersInGroup(groupName);
  }

  /**
   * Clears the group's manager; no user argument is needed.
   */
  @Override
  public void removeGroupManager(String groupName)
  {
    cdcGroup.removeGroupManager(groupName);
  }

  /**
   * Makes a named user the group's manager.
   */
  @Override
  public void makeGroupManager(String userName, String groupName)
  {
    cdcGroup.makeGroupManager(userName, groupName);
  }

  /**
   * The event methods go straight to dc through cdcEvent; this one saves a list of events.
   */
  @Override
  public void saveEvents(List<Event<?>> events)
  {
    cdcEvent.saveEvents(events);
  }

  /**
   * Saves one event.
   */
  @Override
  public void saveEvent(Event<?> event)
  {
    cdcEvent.saveEvent(event);
  }

  /**
   * Deletes the events of one task instance.
   */
  @Override
  public void deleteEventsForTaskInstance(TaskInstance taskInstance)
  {
    cdcEvent.deleteEventsForTaskInstance(taskInstance);
  }

  /**
   * Deletes events before a date; the task type is a String here.
   */
  @Override
  public void deletePriorEventsForTaskTypeAndDate(String taskType, LocalDate localDate)
  {
    cdcEvent.deletePriorEventsForTaskTypeAndDate(taskType, localDate);
  }

  /**
   * Deletes all events through dc.
   */
  @Override
  public void deleteAllEvents()
  {
    cdcEvent.deleteAllEvents();
  }

  /**
   * Paging uses boxed Integer size and number, passed through as given, with priority and type
   * filters.
   */
  @Override
  public List<Event<?>> getTaskInstanceEvents(String taskName, String lifecycleId, Integer pageSize, Integer pageNumber, List<EventPriority> priorities,
      List<EventType> types)
  {
    return cdcEvent.getTaskInstanceEvents(taskName, lifecycleId, pageSize, pageNumber, priorities, types);
  }

  /**
   * Adds a concrete TaskType filter.
   */
  @Override
  public List<Event<?>> getTaskInstanceEvents(String taskName, String lifecycleId, Integer pageSize, Integer pageNumber, List<EventPriority> priorities,
      List<EventType> types, TaskType taskType)
  {
    return cdcEvent.getTaskInstanceEvents(taskName, lifecycleId, pageSize, pageNumber, priorities, types, taskType);
  }

  /**
   * Selects by start time instead of lifecycleId.
   */
  @Override
  public List<Event<?>> getTaskInstanceEvents(String taskName, DateTime startTime, Integer pageSize, Integer pageNumber, List<EventPriority> priorities,
      List<EventType> types)
  {
    return cdcEvent.getTaskInstanceEvents(taskName, startTime, pageSize, pageNumber, priorities, types);
  }

  /**
   * Start-time form with a TaskType filter.
   */
  @Override
  public List<Event<?>> getTaskInstanceEvents(String taskName, DateTime startTime, Integer pageSize, Integer pageNumber, List<EventPriority> priorities,
      List<EventType> types, TaskType taskType)
  {
    return cdcEvent.getTaskInstanceEvents(taskName, startTime, pageSize, pageNumber, priorities, types, taskType);
  }

  /**
   * Saves a set of portfolios under one given name.
   */
  @Override
  public void savePortfolioSet(String portfolioName, Set<? extends AbstractPortfolio> portfolios)
  {
    cdcPortfolio.savePortfolioSet(portfolioName, portfolios);
  }

  /**
   * Creates a portfolio for a specific date.
   */
  @Override
  public void createPortfolioForDate(AbstractPortfolio entity, LocalDate date)
  {
    cdcPortfolio.createPortfolioForDate(entity, date);
  }

  /**
   * Removes a portfolio's defaults.
   */
  @Override
  public void deletePortfolioDefaults(String portfolioName)
  {
    cdcPortfolio.deletePortfolioDefaults(portfolioName);
  }

  /**
   * User returns keyed by date, as Double values.
   */
  @Override
  public Map<LocalDate, Double> getPortfolioUserReturns(String portfolioName)
  {
    return cdcPortfolio.getPortfolioUserReturns(portfolioName);
  }

  /**
   * Stores the returns map for a portfolio.
   */
  @Override
  public void putPortfolioUserReturns(String portfolioName, Map<LocalDate, Double> userReturns)
  {
    cdcPortfolio.putPortfolioUserReturns(portfolioName, userReturns);
  }

  /**
   * Removes the stored user returns.
   */
  @Override
  public void deletePortfolioUserReturns(String portfolioName)
  {
    cdcPortfolio.deletePortfolioUserReturns(portfolioName);
  }

  /**
   * Deletes metadata by name through dc.
   */
  @Override
  public void deleteAttributeTimeSeriesMetadata(String name)
  {
    cdcAttributeTimeSeriesMetadata.deleteAttributeTimeSeriesMetadata(name);
  }

  /**
   * Saves the builder input through the classification decorator.
   */
  @Override
  public void saveClassificationBuilderInput(ClassificationBuilderInput classificationBuilderInput)
  {
    cdcClassification.saveClassificationBuilderInput(classificationBuilderInput);
  }

  /**
   * The trading calendar decorator serves this and the next two methods, the only ones using it.
   */
  @Override
  public void saveTradingDatesForModel(String modelFamilyName, List<LocalDate> tradingDates)
  {
    cdcTradingCalendar.saveTradingDatesForModel(modelFamilyName, tradingDates);
  }

  /**
   * Trading dates for a model family within a range.
   */
  @Override
  public SortedSet<LocalDate> getTradingDatesForModel(String modelFamilyName, LocalDate startDate, LocalDate endDate)
  {
    return cdcTradingCalendar.getTradingDatesForModel(modelFamilyName, startDate, endDate);
  }

  /**
   * All model family names.
   */
  @Override
  public SortedSet<String> getModelFamilyNames()
  {
    return cdcTradingCalendar.getModelFamilyNames();  
  }

  /**
   * Task run info is keyed by task name plus type and handled directly by dc.
   */
  @Override
  public void deleteTaskRunInfo(String taskName, ITaskType taskType)
  {
    cdcTask.deleteTaskRunInfo(taskName, taskType);
  }

  /**
   * Stores run info for a task.
   */
  @Override
  public void saveTaskRunInfo(String taskName, ITaskType taskType, TaskRunInfo taskRunInfo)
  {
    cdcTask.saveTaskRunInfo(taskName, taskType, taskRunInfo);
  }

  /**
   * Reads run info for a task.
   */
  @Override
  public TaskRunInfo getTaskRunInfo(String taskName, ITaskType taskType)
  {
    return cdcTask.getTaskRunInfo(taskName, taskType);
  }

  /**
   * Scheduled tasks, as dc reports them.
   */
  @Override
  public Set<Task> getScheduledTasks()
  {
    return cdcTask.getScheduledTasks();
  }

  /**
   * The strategy methods go straight to dc through cdcStrategy.
   */
  @Override
  public void saveStrategy(Strategy strategy)
  {
    cdcStrategy.saveStrategy(strategy);
  }

  /**
   * Bulk save takes a concrete Set of Strategy.
   */
  @Override
  public void saveStrategySet(Set<Strategy> strategies)
  {
    cdcStrategy.saveStrategySet(strategies);
  }

  /**
   * Deletes one strategy by name.
   */
  @Override
  public void deleteStrategy(String strategyName)
  {
    cdcStrategy.deleteStrategy(strategyName);
  }

  /**
   * Deletes several strategies by name.
   */
  @Override
  public void deleteStrategySet(Set<String> strategyNames)
  {
    cdcStrategy.deleteStrategySet(strategyNames);
  }

  /**
   * Reads a strategy by name.
   */
  @Override
  public Strategy getStrategy(String strategyName)
  {
    return cdcStrategy.getStrategy(strategyName);
  }

  /**
   * All strategies, sorted.
   */
  @Override
  public SortedSet<Strategy> getAllStrategies()
  {
    return cdcStrategy.getAllStrategies();
  }

  /**
   * Boxed Boolean write check.
   */
  @Override
  public Boolean userCanWriteStrategy(String name)
  {
    return cdcStrategy.userCanWriteStrategy(name);
  }

  /**
   * Boxed Boolean read check.
   */
  @Override
  public Boolean userCanReadStrategy(String name)
  {
    return cdcStrategy.userCanReadStrategy(name);
  }

  /**
   * Reads a strategy's options.
   */
  @Override
  public StrategyOptions getStrategyOptions(String strategyName)
  {
    return cdcStrategy.getStrategyOptions(strategyName);
  }

  /**
   * Stores options for a strategy.
   */
  @Override
  public void saveStrategyOptions(String strategyName, StrategyOptions strategyOptions)
  {
    cdcStrategy.saveStrategyOptions(strategyName, strategyOptions);
  }

  /**
   * Reads the local universe.
   */
  @Override
  public LocalUniverse getStrategyLocalUniverse(String strategyName)
  {
    return cdcStrategy.getStrategyLocalUniverse(strategyName);
  }

  /**
   * Stores the local universe.
   */
  @Override
  public void saveStrategyLocalUniverse(String strategyName, LocalUniverse localUniverse)
  {
    cdcStrategy.saveStrategyLocalUniverse(strategyName, localUniverse);
  }

  /**
   * Strategy names visible to a user.
   */
  @Override
  public SortedSet<String> getStrategiesVisibleToUser(String userName)
  {
    return cdcStrategy.getStrategiesVisibleToUser(userName);
  }

  /**
   * Strategy names visible to a group.
   */
  @Override
  public SortedSet<String> getStrategiesVisibleToGroup(String groupName)
  {
    return cdcStrategy.getStrategiesVisibleToGroup(groupName);
  }

  /**
   * Replaces a strategy's access model.
   */
  @Override
  public void saveStrategyAccessModel(String strategyName, AccessModel sharingModel)
  {
    cdcStrategy.saveStrategyAccessModel(strategyName, sharingModel);
  }

  /**
   * Reads a strategy's access model.
   */
  @Override
  public AccessModel getStrategyAccessModel(String strategyName)
  {
    return cdcStrategy.getStrategyAccessModel(strategyName);
  }

  /**
   * Boxed Boolean check on access-model write rights.
   */
  @Override
  public Boolean userCanWriteStrategyAccessModel(String strategyName)
  {
    return cdcStrategy.userCanWriteStrategyAccessModel(strategyName);
  }

  /**
   * Boxed Boolean existence check.
   */
  @Override
  public Boolean strategyExists(String strategyName)
  {
    return cdcStrategy.strategyExists(strategyName);
  }

  /**
   * Objectives within a strategy.
   */
  @Override
  public SortedSet<Objective> getObjectives(String strategyName)
  {
    return cdcStrategy.getObjectives(strategyName);
  }

  /**
   * Objective terms within a strategy.
   */
  @Override
  public SortedSet<ObjectiveTerm> getObjectiveTerms(String strategyName)
  {
    return cdcStrategy.getObjectiveTerms(strategyName);
  }

  /**
   * The term values used in one objective.
   */
  @Override
  public SortedSet<ObjectiveTermValue> getObjectiveTermsInObjective(String strategyName, String objectiveName)
  {
    return cdcStrategy.getObjectiveTermsInObjective(strategyName, objectiveName);
  }

  /**
   * One objective by name.
   */
  @Override
  public Objective getObjective(String strategyName, String objectiveName)
  {
    return cdcStrategy.getObjective(strategyName, objectiveName);
  }

  /**
   * One objective term by name.
   */
  @Override
  public ObjectiveTerm getObjectiveTerm(String strategyName, String objectiveTermName)
  {
    return cdcStrategy.getObjectiveTerm(strategyName, objectiveTermName);
  }

  /**
   * One term's value within an objective.
   */
  @Override
  public ObjectiveTermValue getObjectiveTermInObjective(String strategyName, String objectiveName, String objectiveTermName)
  {
    return cdcStrategy.getObjectiveTermInObjective(strategyName, objectiveName, objectiveTermName);
  }

  /**
   * Saves a sorted set of objectives.
   */
  @Override
  public void saveObjectives(String strategyName, SortedSet<Objective> objectives)
  {
    cdcStrategy.saveObjectives(strategyName, objectives);
  }

  /**
   * Saves a sorted set of terms.
   */
  @Override
  public void saveObjectiveTerms(String strategyName, SortedSet<ObjectiveTerm> objectiveTerms)
  {
    cdcStrategy.saveObjectiveTerms(strategyName, objectiveTerms);
  }

  /**
   * Saves term values into one objective.
   */
  @Override
  public void saveObjectiveTermsToObjective(String strategyName, String objectiveName, SortedSet<ObjectiveTermValue> objectiveTermValues)
  {
    cdcStrategy.saveObjectiveTermsToObjective(strategyName, objectiveName, objectiveTermValues);
  }

  /**
   * Deletes one objective.
   */
  @Override
  public void deleteObjective(String strategyName, String objectiveName)
  {
    cdcStrategy.deleteObjective(strategyName, objectiveName);
  }

  /**
   * Deletes one objective term.
   */
  @Override
  public void deleteObjectiveTerm(String strategyName, String objectiveTermName)
  {
    cdcStrategy.deleteObjectiveTerm(strategyName, objectiveTermName);
  }

  /**
   * Removes one term from one objective.
   */
  @Override
  public void deleteObjectiveTermFromObjective(String strategyName, String objectiveName, String objectiveTermName)
  {
    cdcStrategy.deleteObjectiveTermFromObjective(strategyName, objectiveName, objectiveTermName);
  }

  /**
   * Deletes all objectives of a strategy.
   */
  @Override
  public void deleteObjectives(String strategyName)
  {
    cdcStrategy.deleteObjectives(strategyName);
  }

  /**
   * Deletes all terms of a strategy.
   */
  @Override
  public void deleteObjectiveTerms(String strategyName)
  {
    cdcStrategy.deleteObjectiveTerms(strategyName);
  }

  /**
   * Removes all terms from one objective.
   */
  @Override
  public void deleteObjectiveTermsFromObjective(String strategyName, String objectiveName)
  {
    cdcStrategy.deleteObjectiveTermsFromObjective(strategyName, objectiveName);
  }

  /**
   * One constraint by name.
   */
  @Override
  public Constraint getConstraint(String strategyName, String constraintName)
  {
    return cdcStrategy.getConstraint(strategyName, constraintName);
  }

  /**
   * All constraints of a strategy.
   */
  @Override
  public SortedSet<Constraint> getConstraints(String strategyName)
  {
    return cdcStrategy.getConstraints(strategyName);
  }

  /**
   * Saves a sorted set of constraints.
   */
  @Override
  public void saveConstraints(String strategyName, SortedSet<Constraint> constraints)
  {
    cdcStrategy.saveConstraints(strategyName, constraints);
  }

  /**
   * Deletes one constraint.
   */
  @Override
  public void deleteConstraint(String strategyName, String constraintName)
  {
    cdcStrategy.deleteConstraint(strategyName, constraintName);
  }

  /**
   * Deletes all constraints of a strategy.
   */
  @Override
  public void deleteConstraints(String strategyName)
  {
    cdcStrategy.deleteConstraints(strategyName);
  }

  /**
   * Authorized-entity lookups go to each domain's decorator, starting with attributes.
   */
  @Override
  public AuthorizedEntity<AttributeEntity> getAttributeAuthorizedEntity(String name)
  {
    return cdcAttribute.getAttributeAuthorizedEntity(name);
  }

  /**
   * All authorized attribute entities.
   */
  @Override
  public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities()
  {
    return cdcAttribute.getAttributeAuthorizedEntities();
  }

  /**
   * Authorized attribute entities for one tag.
   */
  @Override
  public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag)
  {
    return cdcAttribute.getAttributeAuthorizedEntities(tag);
  }

  /**
   * Authorized attribute entities for a set of names.
   */
  @Override
  public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Set<String> names)
  {
    return cdcAttribute.getAttributeAuthorizedEntities(names);
  }

  /**
   * Authorized attribute entities for a tag and names.
   */
  @Override
  public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag, Set<String> names)
  {
    return cdcAttribute.getAttributeAuthorizedEntities(tag, names);
  }

  /**
   * One authorized classification entity.
   */
  @Override
  public AuthorizedEntity<ClassificationEntity> getClassificationAuthorizedEntity(String name)
  {
    return cdcClassification.getClassificationAuthorizedEntity(name);
  }

  /**
   * Authorized classification entities for a tag and names.
   */
  @Override
  public Set<AuthorizedEntity<ClassificationEntity>> getClassificationAuthorizedEntities(Tag tag, Set<String> names)
  {
    return cdcClassification.getClassificationAuthorizedEntities(tag, names);
  }

  /**
   * One authorized scheme entity.
   */
  @Override
  public AuthorizedEntity<ClassificationSchemeEntity> getClassificationSchemeAuthorizedEntity(String name)
  {
    return cdcClassificationScheme.getClassificationSchemeAuthorizedEntity(name);
  }

  /**
   * All authorized scheme entities.
   */
  @Override
  public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities()
  {
    return cdcClassificationScheme.getClassificationSchemeAuthorizedEntities();
  }

  /**
   * Authorized scheme entities for a set of names.
   */
  @Override
  public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Set<String> names)
  {
    return cdcClassificationScheme.getClassificationSchemeAuthorizedEntities(names);
  }

  /**
   * Authorized scheme entities for one tag.
   */
  @Override
  public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag)
  {
    return cdcClassificationScheme.getClassificationSchemeAuthorizedEntities(tag);
  }

  /**
   * Authorized scheme entities for a tag and names.
   */
  @Override
  public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag, Set<String> names)
  {
    return cdcClassificationScheme.getClassificationSchemeAuthorizedEntities(tag, names);
  }

  /**
   * One authorized risk model entity.
   */
  @Override
  public AuthorizedEntity<FactorRiskModelEntity> getFactorRiskModelAuthorizedEntity(String name)
  {
    return cdcFactorRiskModel.getFactorRiskModelAuthorizedEntity(name);
  }

  /**
   * Authorized risk model entities for a tag and names.
   */
  @Override
  public Set<AuthorizedEntity<FactorRiskModelEntity>> getFactorRiskModelAuthorizedEntities(Tag tag, Set<String> names)
  {
    return cdcFactorRiskModel.getFactorRiskModelAuthorizedEntities(tag, names);
  }

  /**
   * One authorized portfolio entity.
   */
  @Override
  public AuthorizedEntity<PortfolioEntity> getPortfolioAuthorizedEntity(String name)
  {
    return cdcPortfolio.getPortfolioAuthorizedEntity(name);
  }

  /**
   * All authorized portfolio entities.
   */
  @Override
  public Set<AuthorizedEntity<PortfolioEntity>> getPortfolioAuthorizedEntities()
  {
    return cdcPortfolio.getPortfolioAuthorizedEntities();
  }

  /**
   * Takes the Strategy object and the new name, unlike the name-to-name renames elsewhere.
   */
  @Override
  public void renameStrategy(Strategy strategy, String newStgName)
  {
    cdcStrategy.renameStrategy(strategy, newStgName);
  }

  /**
   * All strategy names.
   */
  @Override
  public SortedSet<String> getStrategyNames()
  {
    return cdcStrategy.getStrategyNames();
  }

  /**
   * Constraint names in a strategy.
   */
  @Override
  public SortedSet<String> getConstraintNamesInStrategy(String name)
  {
    return cdcStrategy.getConstraintNamesInStrategy(name);
  }

  /**
   * Objective names in a strategy.
   */
  @Override
  public SortedSet<String> getObjectiveNamesInStrategy(String name)
  {
    return cdcStrategy.getObjectiveNamesInStrategy(name);
  }

  /**
   * Objective term names in a strategy.
   */
  @Override
  public SortedSet<String> getObjectiveTermNamesInStrategy(String name)
  {
    return cdcStrategy.getObjectiveTermNamesInStrategy(name);
  }

  /**
   * Specific covariances for one date with an asset restriction, through the risk model decorator.
   */
  @Override
  public Set<SpecificCovariance> getSpecificCovariances(String name, LocalDate date, Set<Asset> restrictSet)
  {
    return cdcFactorRiskModel.getSpecificCovariances(name, date, restrictSet);
  }

  /**
   * Saves specific covariances for a model and date.
   */
  @Override
  public void saveSpecificCovariances(String name, LocalDate date, Set<SpecificCovariance> specificCovariances)
  {
    cdcFactorRiskModel.saveSpecificCovariances(name, date, specificCovariances);
  }

  /**
   * Reads the factor covariances for a model and date.
   */
  @Override
  public FactorCovariances getFactorCovariances(String name, LocalDate date)
  {
    return cdcFactorRiskModel.getFactorCovariances(name, date);
  }

  /**
   * The matrix and the factor-name list go through together, and this class does not check that
   * they match in size.
   */
  @Override
  public void saveFactorCovariances(String name, LocalDate date, RealMatrix covariances, List<String> factorNames)
  {
    cdcFactorRiskModel.saveFactorCovariances(name, date, covariances, factorNames);
  }

  /**
   * Time series for one attribute and symbol over a range, through the attribute decorator.
   */
  @Override
  public TimeSeries getTimeSeries(String attributeName, String symbol, LocalDate startDate, LocalDate endDate)
  {
    return cdcAttribute.getTimeSeries(attributeName, symbol, startDate, endDate);
  }

  /**
   * Currency attribute values for one ISO code, keyed by date.
   */
  @Override
  public Map<LocalDate, Double> getCurrencyAttributeTimeSeriesData(String currencyAttributeName, String currencyIsoCode, LocalDate startDate, LocalDate endDate)
  {
    return cdcCurrencyAttribute.getCurrencyAttributeTimeSeriesData(currencyAttributeName, currencyIsoCode, startDate, endDate);
  }

  /**
   * Task instances by status name as a String.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstanceByStatus(String statusName)
  {
    return cdcTask.getTaskInstanceByStatus(statusName);
  }

  /**
   * The status-name query narrowed to one task type.
   */
  @Override
  public SortedSet<TaskInstance> getTaskInstanceByStatusAndType(String statusName, ITaskType taskType)
  {
    return cdcTask.getTaskInstanceByStatusAndType(statusName, taskType);
  }

  /**
   * Factor attribute values for one factor, keyed by date.
   */
  @Override
  public Map<LocalDate, Double> getFactorAttributeTimeSeriesData(String factorAttributeName, String factorName, LocalDate startDate, LocalDate endDate)
  {
    return cdcFactorAttribute.getFactorAttributeTimeSeriesData(factorAttributeName, factorName, startDate, endDate);
  }

  /**
   * The skippedAssets map is handed to dc by reference, so anything dc puts in it is visible to
   * the caller afterwards.
   */
  @Override
  public Attribute<?> getUnderlyingCompositionAttributeForFutureAsset(CompositeAsset futureAsset, LocalDate date, int lookBackDays, Map<CompositeAsset, RuntimeException> skippedAssets)
  {
    return cdcAsset.getUnderlyingCompositionAttributeForFutureAsset(futureAsset, date, lookBackDays, skippedAssets);
  }

  /**
   * Identifier lookup returning attributes, served directly by dc.
   */
  @Override
  public Set<Attribute<?>> getLastKnownIdentifiers(Set<String> identifiers)
  {
    return cdcLastKnownIdentifier.getLastKnownIdentifiers(identifiers);
  }

  /**
   * Updates a portfolio entity through the decorator.
   */
  @Override
  public void updatePortfolioEntity(PortfolioEntity entity)
  {
    cdcPortfolio.updatePortfolioEntity(entity);
  }

  /**
   * Deletes instances before a date for a task name and type.
   */
  @Override
  public void deletePriorTaskInstancesForTaskNameTaskTypeAndDate(String taskName, ITaskType taskType, LocalDate localDate)
  {
    cdcTask.deletePriorTaskInstancesForTaskNameTaskTypeAndDate(taskName, taskType, localDate);
  }

  /**
   * The factor names in a model for one date.
   */
  @Override
  public Set<String> getFactorNames(String name, LocalDate date)
  {
    return cdcFactorRiskModel.getFactorNames(name, date);
  }

  /**
   * Specific risks as a Double attribute, with an asset restriction.
   */
  @Override
  public Attribute<Double> getSpecificRisks(String name, LocalDate date, Set<Asset> restrictSet)
  {
    return cdcFactorRiskModel.getSpecificRisks(name, date, restrictSet);
  }

  /**
   * Asset type is a String here, distinguishing this overload from the AssetType one.
   */
  @Override
  public SortedSet<Asset> getAssetSet(LocalDate startDate, LocalDate endDate, String type)
  {
    return cdcAsset.getAssetSet(startDate, endDate, type);
  }

  /**
   * Owner-scoped event cleanup; the task type is an ITaskType here.
   */
  @Override
  public void deletePriorEventsForTaskTypeAndDateByOwner(ITaskType taskType, LocalDate localDate)
  {
    cdcEvent.deletePriorEventsForTaskTypeAndDateByOwner(taskType, localDate);


  }

  /**
   * Owner-scoped variant of the prior-instance delete.
   */
  @Override
  public void deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(String taskName, ITaskType taskType, LocalDate localDate)
  {
    cdcTask.deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(taskName, taskType, localDate);


  }

  /**
   * Updates instance status by task name and type.
   */
  @Override
  public void updateTaskInstanceStatus(String taskName, ITaskType taskType)
  {
    cdcTask.updateTaskInstanceStatus(taskName, taskType);


  }

  /**
   * Appends assets to an existing attribute through the attribute decorator.
   */
  @Override
  public void appendAssetToAttribute(Attribute<?> entity)
  {
    cdcAttribute.appendAssetToAttribute(entity);
  }

  /**
   * Save variant that carries the market-asset liveness check.
   */
  @Override
  public void saveAttributeWithMarketAssetAliveCheck(Attribute<?> entity)
  {
    cdcAttribute.saveAttributeWithMarketAssetAliveCheck(entity);
  }

  /**
   * Bulk form of the liveness-checked save.
   */
  @Override
  public void saveAttributeSetWithMarketAssetAliveCheck(Set<? extends Attribute<?>> entities)
  {
    cdcAttribute.saveAttributeSetWithMarketAssetAliveCheck(entities);
  }

  /**
   * Boxed Boolean classification of a risk model by name.
   */
  @Override
  public Boolean isCustomRiskModel(String factorRiskModelName)
  {
    return cdcFactorRiskModel.isCustomRiskModel(factorRiskModelName);
  }

  /**
   * A further boxed Boolean check on a model name, also through the risk model decorator.
   */
  @Override
  public Boolean isNonTeltavoRiskModel(String factorRiskModelName)
  {
    return cdcFactorRiskModel.isNonTeltavoRiskModel(factorRiskModelName);
  }

  /**
   * Append combined with the liveness check.
   */
  @Override
  public void appendAssetToAttributeWithMarketAssetAliveCheck(Attribute<?> entity)
  {
    cdcAttribute.appendAssetToAttributeWithMarketAssetAliveCheck(entity);
  }

  /**
   * Task names grouped into a map keyed by ITaskType.
   */
  @Override
  public Map<ITaskType, Set<String>> getTaskNamesGroupedByType(Boolean archiveFlag)
  {
    return cdcTask.getTaskNamesGroupedByType(archiveFlag);
  }

  /**
   * View summaries come from each domain's decorator; this one uses the portfolio decorator.
   */
  @Override
  public Set<PortfolioViewSummary> getPortfolioViewSummaries()
  {
    return cdcPortfolio.getPortfolioViewSummaries();
  }

  /**
   * Attribute view summaries.
   */
  @Override
  public Set<AttributeViewSummary> getAttributeViewSummaries()
  {
    return cdcAttribute.getAttributeViewSummaries();
  }

  /**
   * Risk model view summaries.
   */
  @Override
  public Set<FactorRiskModelViewSummary> getFactorRiskModelViewSummaries()
  {
    return cdcFactorRiskModel.getFactorRiskModelViewSummaries();
  }

  /**
   * Classification view summaries.
   */
  @Override
  public Set<ClassificationViewSummary> getClassificationViewSummaries()
  {
    return cdcClassification.getClassificationViewSummaries();
  }

  /**
   * Scheme view summaries.
   */
  @Override
  public Set<ClassificationSchemeViewSummary> getClassificationSchemeViewSummaries()
  {
    return cdcClassificationScheme.getClassificationSchemeViewSummaries();
  }

  /**
   * Factor attribute view summaries.
   */
  @Override
  public Set<FactorAttributeViewSummary> getFactorAttributeViewSummaries()
  {
    return cdcFactorAttribute.getFactorAttributeViewSummaries();
  }

  /**
   * Converts simple assets to composite ones directly through dc.
   */
  @Override
  public void updateSimpleAssetsToCompositeAssets(Set<CompositeAsset> entities)
  {
    cdcAsset.updateSimpleAssetsToCompositeAssets(entities);
  }

  /**
   * Assets for a set of symbols.
   */
  @Override
  public Set<Asset> getAssets(Set<String> assetSymbols)
  {
    return cdcAsset.getAssets(assetSymbols);
  }

  /**
   * One attribute across a date range, restricted to the given assets.
   */
  @Override
  public Set<Attribute<?>> getAttributes(String name, LocalDate startDate, LocalDate endDate, Set<Asset> restrictSet)
  {
    return cdcAttribute.getAttributes(name, startDate, endDate, restrictSet);
  }

  /**
   * Currency attributes across a date range.
   */
  @Override
  public Set<CurrencyAttribute> getCurrencyAttributes(String name, LocalDate startDate, LocalDate endDate)
  {
    return cdcCurrencyAttribute.getCurrencyAttributes(name, startDate, endDate);
  }

  /**
   * Factor attributes across a date range.
   */
  @Override
  public Set<FactorAttribute> getFactorAttributes(String factorAttributeName, LocalDate startDate, LocalDate endDate)
  {
    return cdcFactorAttribute.getFactorAttributes(factorAttributeName, startDate, endDate);
  }

  /**
   * Country attributes across a date range.
   */
  @Override
  public Set<CountryAttribute<?>> getCountryAttributes(String name, LocalDate startDate, LocalDate endDate)
  {
    return cdcCountryAttribute.getCountryAttributes(name, startDate, endDate);
  }

  /**
   * Funds among the given assets, answered by dc through the fund-of-funds binding.
   */
  @Override
  public Set<CompositeAsset> getFunds(Set<Asset> assets)
  {
    return cdcFundOfFunds.getFunds(assets);
  }

  /**
   * Saves one composite asset record for an instance.
   */
  @Override
  public void saveTaskInstanceCompositeAssetData(TaskInstance taskInstance, PeriodCompositeAssetData result)
  {
    cdcTask.saveTaskInstanceCompositeAssetData(taskInstance, result);
  }

  /**
   * Saves a set of composite asset records.
   */
  @Override
  public void saveTaskInstanceCompositeAssetData(TaskInstance taskInstance, Set<PeriodCompositeAssetData> result)
  {
    cdcTask.saveTaskInstanceCompositeAssetData(taskInstance, result);
  }

  /**
   * One statistic for all composite assets, as a nested map.
   */
  @Override
  public Map<LocalDate, Map<String, ?>> getTaskInstanceResultAllCompositeAssetsDataMap(TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate,
      String statisticName)
  {
    return cdcTask.getTaskInstanceResultAllCompositeAssetsDataMap(taskInstanceHeader, startDate, endDate, statisticName);
  }

  /**
   * Returns the record sets per date rather than a value map.
   */
  @Override
  public Map<LocalDate, Set<PeriodCompositeAssetData>> getTaskInstanceResultAllCompositeAssetsData(TaskInstance taskInstanceHeader, LocalDate startDate,
      LocalDate endDate, String statisticName)
  {
    return cdcTask.getTaskInstanceResultAllCompositeAssetsData(taskInstanceHeader, startDate, endDate, statisticName);
  }

  /**
   * Replaces the composite asset data.
   */
  @Override
  public void replaceTaskInstanceCompositeAssetData(TaskInstance taskInstance, Set<PeriodCompositeAssetData> result)
  {
    cdcTask.replaceTaskInstanceCompositeAssetData(taskInstance, result);
  }

  /**
   * Removes composite asset data for one date.
   */
  @Override
  public void deleteTaskInstanceCompositeAssetData(TaskInstance taskInstance, LocalDate date)
  {
    cdcTask.deleteTaskInstanceCompositeAssetData(taskInstance, date);
  }

  /**
   * Country attribute view summaries.
   */
  @Override
  public Set<CountryAttributeViewSummary> getCountryAttributeViewSummaries()
  {
    return cdcCountryAttribute.getCountryAttributeViewSummaries();
  }

  /**
   * Currency attribute view summaries.
   */
  @Override
  public Set<CurrencyAttributeViewSummary> getCurrencyAttributeViewSummaries()
  {
    return cdcCurrencyAttribute.getCurrencyAttributeViewSummaries();
  }

  /**
   * Builds a composite from a named benchmark through dc.
   */
  @Override
  public void createCompositeFromBenchmark(String benchmarkName)
  {
    cdcFundOfFunds.createCompositeFromBenchmark(benchmarkName);    
  }

  /**
   * Builds a composite from a named portfolio.
   */
  @Override
  public void createCompositeFromPortfolio(String portfolioName)
  {
    cdcFundOfFunds.createCompositeFromPortfolio(portfolioName);    
  }

  /**
   * Merges a scheme across a date range through the scheme decorator.
   */
  @Override
  public ClassificationScheme getMergedClassificationScheme(String name, LocalDate startDate, LocalDate endDate)
  {
    return cdcClassificationScheme.getMergedClassificationScheme(name, startDate, endDate);
  }

  /**
   * Returns the new TaskInstance that dc produces for the date range.
   */
  @Override
  public TaskInstance copyTaskInstance(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate)
  {
    return cdcTask.copyTaskInstance(taskInstance, startDate, endDate);
  }

  /**
   * Triple overload; each element carries a task name, a type and run info.
   */
  @Override
  public void replaceAllTaskRunInfo(Collection<Triple<String, ITaskType, TaskRunInfo>> taskRunInfos)
  {
    cdcTask.replaceAllTaskRunInfo(taskRunInfos);
  }

  /**
   * Tasks with run info for the given object names.
   */
  @Override
  public Set<Task> getTasksWithTaskRunInfo(Set<String> objectNames)
  {
    return cdcTask.getTasksWithTaskRunInfo(objectNames);
  }

  /**
   * Dependency trees as TaskNode roots.
   */
  @Override
  public Set<TaskNode> getDependencyTrees()
  {
    return cdcTask.getDependencyTrees();
  }

  /**
   * Set<Task> overload, told apart from the Triple collection form by its parameter type.
   */
  @Override
  public void replaceAllTaskRunInfo(Set<Task> tasks)
  {
    cdcTask.replaceAllTaskRunInfo(tasks);
  }

  /**
   * Primitive boolean check on a task name and type.
   */
  @Override
  public boolean isTasklet(String taskName, ITaskType taskType)
  {
    return cdcTask.isTasklet(taskName, taskType);
  }

  /**
   * The token is passed to dc as is; validation happens there.
   */
  @Override
  public boolean isTaskletLicenseTokenValid(String taskName, ITaskType taskType, String token)
  {
    return cdcTask.isTaskletLicenseTokenValid(taskName, taskType, token);
  }

  /**
   * Lifecycle id for a task name and type, returned as a String from dc.
   */
  @Override
  public String getTaskInstanceLifeCycleIdFor(String taskName, ITaskType taskType)
  {
    return cdcTask.getTaskInstanceLifeCycleIdFor(taskName, taskType);
  }
}
