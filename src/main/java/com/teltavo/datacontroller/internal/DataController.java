/*
 * Acts as the single IDataController entry point. It holds one injected sub-controller per data
 * domain, such as accounts, assets, attributes, classifications, currencies, countries, factor
 * risk models, portfolios, tasks, users, groups, events and strategies. Nearly every call goes
 * straight, with its arguments as received, to the sub-controller that owns that domain, and that
 * sub-controller's result or exception comes back to the caller. The shared state is the
 * IDataControllerContext: setContext stores it in the base class and hands the same object to
 * every sub-controller, and this class is the only place shown that gives them a context. Cache
 * state is split between the injected CacheHandler and the static entity factories, and
 * clearCaches empties both. A few methods do more than forward: a connectivity probe, a null
 * check, and an overload that funnels into a sibling overload.
 */
package com.teltavo.datacontroller.internal;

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
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.internal.AbstractDataController;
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
import com.teltavo.model.asset.AssetFactory;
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
import com.teltavo.model.country.CountryFactory;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyFactory;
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
import com.teltavo.utils.cache.CacheHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
* The DataController is responsible for all interaction with data sources.
*/
public final class DataController extends AbstractDataController implements IDataController {

	private static final String NYI = "Not yet implemented";

	/**
	 * Shared by every instance. Its only use is the warning written by isDataSourceValid when the
	 * probe lookup fails with a DataException.
	 */
	private static final Logger LOG = Logger.getLogger(DataController.class);
	
	/**
	 * Owns accounts, account headers, account tags and account renaming. It also backs the
	 * connectivity probe in isDataSourceValid. Like every sub-controller field, it is final and
	 * assigned once in the injecting constructor, so a given DataController always routes a domain
	 * to the same object; only the context inside these objects changes later, through setContext.
	 */
	private final IDataControllerAccount dcAccount;
	/**
	 * Handles assets and asset sets, primary symbol name, description and per-date symbols, and
	 * market-asset liveness checks. It also handles composite-asset work, such as the underlying
	 * composition of a future and the conversion of simple assets to composite ones.
	 */
	private final IDataControllerAsset dcAsset;
	/**
	 * Receives the widest spread of attribute calls: attribute data, attribute entities, aliases,
	 * encryption flags, access models, visibility and permission checks, time series, view
	 * summaries, and the market-asset-alive save variants.
	 */
	private final IDataControllerAttribute dcAttribute;
	private final IDataControllerClassification dcClassification;
	private final IDataControllerClassificationScheme dcClassificationScheme;
	private final IDataControllerCurrency dcCurrency;
	private final IDataControllerCurrencyAttribute dcCurrencyAttribute;
	/**
	 * Besides models themselves, this controller also answers calls whose names mention assets,
	 * attributes or factors. Examples are asset dates in a model, models referencing an attribute,
	 * factor exposures, variances, covariances, specific risks and factor names, so a change to
	 * those routes belongs here and not in the asset or attribute controllers.
	 */
	private final IDataControllerFactorRiskModel dcFactorRiskModel;
	/**
	 * Only three methods route here: saving and reading trading dates per model name, and listing
	 * model family names.
	 */
	private final IDataControllerTradingCalendar dcTradingCalendar;
	private final IDataControllerFactorAttribute dcFactorAttribute;
	private final IDataControllerPortfolio dcPortfolio;
	/**
	 * Used only for composite look-ups and creation: finding funds for a set of assets, and
	 * building composites from a benchmark or from a portfolio.
	 */
	private final IDataControllerFundOfFunds dcFundOfFunds;
	private final IDataControllerTag dcTag;
	/**
	 * Serves tasks, task instances, their asset, entity, summary and composite-asset result data,
	 * run info, dependency trees, access models and tasklet checks. It is the target of more
	 * methods here than any single other field except the attribute controller.
	 */
	private final IDataControllerTask dcTask;
	private final IDataControllerCountry dcCountry;
	private final IDataControllerCountryAttribute dcCountryAttribute;
	private final IDataControllerCorporateAction dcCorporateAction;
	private final IDataControllerAttributeTimeSeriesMetadata dcAttributeTimeSeriesMetadata;
	/**
	 * Only getSchemaVersion uses this controller; it still receives the context in setContext like
	 * all the others.
	 */
	private final IDataControllerVersion dcVersion;
	private final IDataControllerUser dcUser;
	private final IDataControllerHistoricalStressTestingEvent dcStressTestEvent;
	private final IDataControllerGroup dcGroup;
	/**
	 * Stores and deletes events and returns paged event lists for task instances, filtered by
	 * priority and type.
	 */
	private final IDataControllerEvent dcEvent;
	private final IDataControllerStrategy dcStrategy;
	/**
	 * Has a single route, getLastKnownIdentifiers, taking a set of identifier strings and
	 * returning attributes.
	 */
	private final IDataControllerLastKnownIdentifier dcLastKnownIdentifier;
	/**
	 * Called only from clearCaches. It is not given a context and no forwarding method reads it,
	 * so every cache it fronts lives behind the sub-controllers, not in this class.
	 */
	private final CacheHandler cacheHandler;
	
	/**
	 * The constructor is private, so code outside the class gets instances from the injector
	 * rather than with new. No argument is checked for null; a null would only show up as a
	 * NullPointerException when a method first dereferences that field. The parameter order does
	 * not follow the field order (the factor attribute controller comes after the task
	 * controller), which only matters to code that wires the class by hand.
	 */
	@Inject
	private DataController(IDataControllerAccount dcAccount,
			IDataControllerAsset dcAsset,
			IDataControllerAttribute dcAttribute,
			IDataControllerClassification dcClassification,
			IDataControllerClassificationScheme dcClassificationScheme,
			IDataControllerCurrency dcCurrency,
			IDataControllerCurrencyAttribute dcCurrencyAttribute,
			IDataControllerFactorRiskModel dcFactorRiskModel,
			IDataControllerTradingCalendar dcTradingCalendar,
			IDataControllerPortfolio dcPortfolio,
			IDataControllerFundOfFunds dcFundOfFunds,
			IDataControllerTag dcTag,
			IDataControllerTask dcTask,
			IDataControllerFactorAttribute dcFactorAttribute,
			IDataControllerCountry dcCountry,
			IDataControllerCountryAttribute dcCountryAttribute,
			IDataControllerAttributeTimeSeriesMetadata dcAttributeTimeSeriesMetadata,
			IDataControllerCorporateAction dcCorporateAction,
			IDataControllerVersion idcVersion,
			IDataControllerUser idcUser,
			IDataControllerHistoricalStressTestingEvent idcHste,
			IDataControllerGroup idcGroup,
			IDataControllerEvent idcEvent,
			IDataControllerStrategy idcStrategy,
			IDataControllerLastKnownIdentifier idcLastKnownIdentifier,
			CacheHandler cacheHandler) {

		this.dcAccount = dcAccount;
		this.dcAsset = dcAsset;
		this.dcAttribute = dcAttribute;
		this.dcClassification = dcClassification;
		this.dcClassificationScheme = dcClassificationScheme;
		this.dcCurrency = dcCurrency;
		this.dcCurrencyAttribute = dcCurrencyAttribute;
		this.dcFactorRiskModel = dcFactorRiskModel;
		this.dcTradingCalendar = dcTradingCalendar;
		this.dcPortfolio = dcPortfolio;
		this.dcFundOfFunds = dcFundOfFunds;
		this.dcTag = dcTag;
		this.dcTask = dcTask;
		this.dcFactorAttribute = dcFactorAttribute;
		this.dcCountry = dcCountry;
		this.dcCountryAttribute = dcCountryAttribute;
		this.dcCorporateAction = dcCorporateAction;
		this.dcAttributeTimeSeriesMetadata = dcAttributeTimeSeriesMetadata;
		// From here down the parameters are named with an idc prefix but land in dc fields of the
		// same domain: version, user, historical stress testing event (idcHste), group, event,
		// strategy and last known identifier.
		this.dcVersion = idcVersion;
		this.dcUser = idcUser;
		this.dcStressTestEvent = idcHste;
		this.dcGroup = idcGroup;
		this.dcEvent = idcEvent;
		this.dcStrategy = idcStrategy;
		this.dcLastKnownIdentifier = idcLastKnownIdentifier;
		this.cacheHandler = cacheHandler;
	}

	@Override
	public void clearCaches() {
		// The handler is cleared first, then the three factories. The factory clear calls are
		// static, so they empty those factory caches for every user of the factories in this class
		// loader, not only for this DataController.
		cacheHandler.clearCaches();
		
		// The entity factories keep their own caches outside the CacheHandler
		AssetFactory.clear();
		CountryFactory.clear();
		CurrencyFactory.clear();
	}
	
	public void shutdownCachingSubsystem() {		
		// No-op
	}

	@Override
	public void setContext(IDataControllerContext context) {
		// The base class stores the context before any sub-controller is touched, so state kept by
		// AbstractDataController is already in place when the first sub-controller receives the
		// context.
		super.setContext(context);

		// All 25 sub-controller fields receive the same context object; the cache handler is the
		// only injected field left out. A sub-controller field added to the constructor also needs
		// a call here, or this class never passes it a context. If one of these calls throws, the
		// calls after it do not run and those sub-controllers keep whatever context they held
		// before.
		dcAccount.setContext(context);
		dcAsset.setContext(context);
		dcAttribute.setContext(context);
		dcClassification.setContext(context);
		dcClassificationScheme.setContext(context);
		dcCurrency.setContext(context);
		dcCurrencyAttribute.setContext(context);
		dcFactorRiskModel.setContext(context);
		dcTradingCalendar.setContext(context);
		dcFactorAttribute.setContext(context);
		dcPortfolio.setContext(context);
		dcFundOfFunds.setContext(context);
		dcTag.setContext(context);
		dcTask.setContext(context);
		dcCountry.setContext(context);
		dcCountryAttribute.setContext(context);
		dcCorporateAction.setContext(context);
		dcAttributeTimeSeriesMetadata.setContext(context);
		dcUser.setContext(context);
		dcVersion.setContext(context);
		dcStressTestEvent.setContext(context);
		dcGroup.setContext(context);
		dcStrategy.setContext(context);
		dcEvent.setContext(context);
		dcLastKnownIdentifier.setContext(context);
	}

	@Override
	public Map<String, EncryptionType> areAttributesEncrypted(final Set<String> attributeNames) {
		// Batch form of isAttributeEncrypted. The whole set goes to the attribute controller in
		// one call, and its String-keyed map of encryption types comes back as is.
		return dcAttribute.areAttributesEncrypted(attributeNames);
	}

	@Override
	public Map<String, EncryptionType> areFactorRiskModelsEncrypted(final Set<String> modelNames) {
		// Same shape as areAttributesEncrypted, but routed to the factor risk model controller, so
		// model encryption and attribute encryption are answered by different objects.
		return dcFactorRiskModel.areFactorRiskModelsEncrypted(modelNames);
	}

	@Override
	public void deleteAccount(final String name) {
		dcAccount.deleteAccount(name);
	}

	@Override
	public void deleteAsset(final String name) {
		dcAsset.deleteAsset(name);
	}

	@Override
	public void deleteAttribute(final String name) {
		// The name-only delete and the dated overload below are two separate sub-controller calls.
		// This class never loops over dates to build one from the other, so the scope of each
		// delete is set entirely by the attribute controller. The same split holds for factor
		// attributes, classifications, schemes and factor risk models.
		dcAttribute.deleteAttribute(name);
	}

	@Override
	public void deleteAttribute(final String name, final LocalDate date) {
		// Dated form: the name and the single LocalDate are passed on together.
		dcAttribute.deleteAttribute(name, date);
	}

	@Override
	public void deleteFactorAttribute(final String name) {
		dcFactorAttribute.deleteFactorAttribute(name);
	}
	
	@Override
	public void deleteFactorAttribute(final String name, final LocalDate date) {
		dcFactorAttribute.deleteFactorAttribute(name, date);
	}
	
	@Override
	public void deleteClassification(final String name) {
		dcClassification.deleteClassification(name);
	}

	@Override
	public void deleteClassification(final String name, final LocalDate date) {
		dcClassification.deleteClassification(name, date);
	}

	@Override
	public void deleteClassificationScheme(final String name) {
		dcClassificationScheme.deleteClassificationScheme(name);
	}

	@Override
	public void deleteClassificationScheme(final String name, final LocalDate date) {
		dcClassificationScheme.deleteClassificationScheme(name, date);	
	}

	@Override
	public void deleteCurrency(final String name) {
		dcCurrency.deleteCurrency(name);
	}

	@Override
	public void deleteFactorRiskModel(final String name) {
		dcFactorRiskModel.deleteFactorRiskModel(name);
	}

	@Override
	public void deleteFactorRiskModel(final String name, final LocalDate date) {
		dcFactorRiskModel.deleteFactorRiskModel(name, date);
	}
	
	@Override
	public void deleteFactorRiskModelForDateRange(final String name, final LocalDate startDate) {
		// Only a start date is given, with no end date, so how far forward the deletion reaches is
		// decided inside the factor risk model controller.
		dcFactorRiskModel.deleteFactorRiskModelForDateRange(name, startDate);
	}

	@Override
	public void deletePortfolio(final String portfolioName, final LocalDate date) {
		// Deletes one dated portfolio. The plural deletePortfolios below takes only a name and
		// goes to a different sub-controller method.
		dcPortfolio.deletePortfolio(portfolioName, date);
	}

	@Override
	public void deletePortfolios(final String name) {
		dcPortfolio.deletePortfolios(name);
	}

	@Override
	public Set<AbstractPortfolio> getFMPortfolioForModelName(final String modelName, LocalDate startDate, LocalDate endDate) {
		// Although keyed by a model name, this lookup belongs to the portfolio controller, not the
		// factor risk model controller. The start and end dates are not final here but are passed
		// on unmodified.
		return dcPortfolio.getFMPortfolioForModelName(modelName, startDate, endDate);
	}


	@Override
	public void deleteTag(final String name) {
		dcTag.deleteTag(name);
	}

	@Override
	public void deleteTask(final Task task) {
		// The one-argument form does not call the two-argument form with a default flag. Each goes
		// to its own task controller method, so the default for removing instances is set there.
		dcTask.deleteTask(task);
	}
	
	@Override
	public void deleteTask(final Task task, boolean deleteInstances) {
		dcTask.deleteTask(task, deleteInstances);
	}
	
	@Override
	public void deleteTaskInstance(final TaskInstance taskInstance) {
		dcTask.deleteTaskInstance(taskInstance);		
	}

	@Override
	public void deleteTaskInstanceResultAssetData(final TaskInstance taskInstance, final LocalDate startDate, final LocalDate endDate) {
		// Task instance result deletes come in three data kinds (asset, entity and summary). Each
		// kind has a start/end date form and a form taking one period object, and the entity kind
		// adds ByType variants carrying an IDataControllerTask.TypeOfData.
		dcTask.deleteTaskInstanceResultAssetData(taskInstance, startDate, endDate);
	}

	@Override
	public void deleteTaskInstanceResultAssetData(final TaskInstance taskInstance, final PeriodAssetData periodAssetData) {
		dcTask.deleteTaskInstanceResultAssetData(taskInstance, periodAssetData);
	}
	
	@Override
	public void deleteTaskInstanceResultEntityData(final TaskInstance taskInstance, final LocalDate startDate, final LocalDate endDate) {
		dcTask.deleteTaskInstanceResultEntityData(taskInstance, startDate, endDate);
	}

	@Override
	public void deleteTaskInstanceResultEntityDataByType(final TaskInstance taskInstance, 
			final LocalDate startDate, final LocalDate endDate, final IDataControllerTask.TypeOfData typeOfData) {
		// TypeOfData is a type nested in the task controller interface, so callers outside the
		// task layer must reference it through IDataControllerTask.
		dcTask.deleteTaskInstanceResultEntityDataByType(taskInstance, startDate, endDate, typeOfData);
	}

	@Override
	public void deleteTaskInstanceResultEntityData(final TaskInstance taskInstance, final PeriodEntityData periodEntityData) {
		dcTask.deleteTaskInstanceResultEntityData(taskInstance, periodEntityData);
	}

	@Override
	public void deleteTaskInstanceResultEntityDataByType(final TaskInstance taskInstance, final PeriodEntityData periodEntityData, final IDataControllerTask.TypeOfData typeOfData) {
		dcTask.deleteTaskInstanceResultEntityDataByType(taskInstance, periodEntityData, typeOfData);
	}
	
	@Override
	public void deleteTaskInstanceResultSummaryData(final TaskInstance taskInstance, final LocalDate startDate, final LocalDate endDate) {
		dcTask.deleteTaskInstanceResultSummaryData(taskInstance, startDate, endDate);
	}

	@Override
	public void deleteTaskInstanceResultSummaryData(final TaskInstance taskInstance, final PeriodSummaryData periodSummaryData) {
		dcTask.deleteTaskInstanceResultSummaryData(taskInstance, periodSummaryData);
	}

	@Override
	public Account getAccount(final Account accountHeader) {
		// The header pattern: getAccountHeaders returns Account objects, and this overload takes
		// one back to fetch by it. The same pairing of a get...Headers method with a get overload
		// taking that type appears for attributes, classifications, schemes, factor risk models,
		// portfolios, tasks and task instances.
		return dcAccount.getAccount(accountHeader);
	}

	@Override
	public SortedSet<Account> getAccountHeaders(final String accountName) {
		// Returns a SortedSet, so the order comes from the element type's ordering or the
		// comparator chosen by the account controller, not from this class.
		return dcAccount.getAccountHeaders(accountName);
	}

	@Override
	public SortedSet<Account> getAccountHeadersForTag(final Tag tag) {
		return dcAccount.getAccountHeadersForTag(tag);
	}

	@Override
	public SortedSet<String> getAccountNames() {
		return dcAccount.getAccountNames();
	}

	@Override
	public SortedSet<String> getAccountNamesForTag(final Tag tag) {
		return dcAccount.getAccountNamesForTag(tag);
	}
	
	@Override
	public Set<Tag> getTagsForAccountName(final String name) {
		return dcAccount.getTagsForAccountName(name);
	}
	
	@Override
	public Asset getAsset(final String name) {
		return dcAsset.getAsset(name);
	}

	@Override
	public SortedSet<LocalDate> getAssetDatesInFactorRiskModel(String frmName, Asset asset) {
		// An asset-oriented question answered by the factor risk model controller, taking the
		// model name first and the asset second.
		return dcFactorRiskModel.getAssetDatesInFactorRiskModel(frmName, asset);
	}

	@Override
	public SortedSet<Asset> getAssetSet() {
		// The sorted and unsorted asset sets are separate sub-controller calls, so a caller that
		// does not need ordering can use getUnsortedAssetSet without this class sorting anything.
		return dcAsset.getAssetSet();
	}
	
	@Override
	public Set<Asset> getUnsortedAssetSet() {
		return dcAsset.getUnsortedAssetSet();
	}

	@Override
	public SortedSet<? extends Asset> getAssetSet(final AssetType type) {
		// The wildcard return lets the asset controller hand back a set of a narrower Asset
		// subtype for the given AssetType. Callers can read elements as Asset but cannot add to
		// the set through this reference.
		return dcAsset.getAssetSet(type);
	}

	@Override
	public SortedSet<Asset> getAssetSet(final LocalDate startDate, final LocalDate endDate) {
		return dcAsset.getAssetSet(startDate, endDate);
	}

	@Override
	public Attribute<?> getAttribute(final Attribute<?> entityHeader) {
		// Header form: the Attribute passed in identifies what to load, matching the objects
		// returned by getAttributeHeaders.
		return dcAttribute.getAttribute(entityHeader);
	}
	
	@Override
	public AttributeEntity getAttributeEntity(String name) {
		return dcAttribute.getAttributeEntity(name);
	}
	
	@Override
	public Set<AttributeEntity> getAttributeEntities() {
		return dcAttribute.getAttributeEntities();
	}

	@Override
	public Multimap<String, AttributeEntity> getAttributeEntitiesByOwner() {
		return dcAttribute.getAttributeEntitiesByOwner();
	}

	@Override
	public Multimap<String, AttributeEntity> getAttributeEntitiesByGroup() {
		return dcAttribute.getAttributeEntitiesByGroup();
	}

	@Override
	public Attribute<?> getAttribute(final Attribute<?> entityHeader, final Set<Asset> restrictSet) {
		// Adds a restrict set to the header form. The same Set reference reaches the attribute
		// controller, and any narrowing to those assets happens there.
		return dcAttribute.getAttribute(entityHeader, restrictSet);
	}

	/**
	 * This will get the attribute for the given name and date
	 * @param name
	 * @param date
	 * @return Attribute for the given name and date
	 */
	@Override
	public Attribute<?> getAttribute(final String name, final LocalDate date) {
		return dcAttribute.getAttribute(name, date);
	}

	@Override
	public Attribute<?> getAttribute(String name, LocalDate date, Set<Asset> restrictSet) {
		// Name, date and restrict set are forwarded together; unlike the getAttributes(names,
		// date) pair, the shorter getAttribute(name, date) does not route through this overload.
		return dcAttribute.getAttribute(name, date, restrictSet);
	}

	@Override
	public SortedSet<Asset> getAttributeAssets(final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcAttribute.getAttributeAssets(name, startDate, endDate);
	}

	@Override
	public SortedSet<LocalDate> getAttributeDates(final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcAttribute.getAttributeDates(name, startDate, endDate);
	}

	@Override
	public SortedSet<Attribute<?>> getAttributeHeaders(final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcAttribute.getAttributeHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<Attribute<?>> getAttributeHeadersForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate) {
		return dcAttribute.getAttributeHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getAttributeNames() {
		return dcAttribute.getAttributeNames();
	}

	@Override
	public SortedSet<String> getActiveAttributeNames(@Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		// Both dates are annotated @Nullable and are passed on as received; what an open start or
		// end means is decided by the attribute controller.
		return dcAttribute.getActiveAttributeNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getAttributeNamesForTag(final Tag tag) {
		return dcAttribute.getAttributeNamesForTag(tag);
	}

	@Override
	public SortedSet<String> getActiveAttributeNamesForTag(
			Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcAttribute.getActiveAttributeNamesForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getAttributeNamesForUnitType(UnitType unitType) {
		return dcAttribute.getAttributeNamesForUnitType(unitType);
	}
	
	@Override
	public Set<Tag> getTagsForAttributeName(final String name) {
		return dcAttribute.getTagsForAttributeName(name);
	}
	
	@Override
	public Set<Attribute<?>> getAttributes(Set<String> names, LocalDate date) {
		// The only overload in this class that calls a sibling overload instead of a
		// sub-controller. It passes a null restrict set, so both forms share one path into the
		// attribute controller, and what a null restrict set means is decided there.
		return getAttributes(names, date, null);
	}
	
	@Override
	public Set<Attribute<?>> getAttributes(Set<String> names, LocalDate date, Set<Asset> restrictSet) {
		// Target of the two-argument getAttributes as well as direct callers; a change here
		// affects both entry points.
		return dcAttribute.getAttributes(names, date, restrictSet);
	}
	
	@Override
	public BucketizedClassificationInput getBucketizedClassificationInput(final String name) {
		// Bucketized, combined and builder classification inputs are all stored and read through
		// the classification controller, not the scheme controller.
		return dcClassification.getBucketizedClassificationInput(name);
	}

	@Override
	public Classification getClassification(final Classification entityHeader) {
		return dcClassification.getClassification(entityHeader);
	}
	
	@Override
	public Classification getClassification(Classification entityHeader, @Nullable Set<Asset> restrictSet) {
		// The restrict set is marked @Nullable here, unlike the attribute overloads, and is passed
		// on as received.
		return dcClassification.getClassification(entityHeader, restrictSet);
	}

	/**
	 * This will get the classification for the given name and date
	 * @param name
	 * @param date
	 * @return Classification for the given name and date
	 */
	@Override
	public Classification getClassification(final String name, final LocalDate date) {
		return dcClassification.getClassification(name, date);
	}

	@Override
	public Classification getClassification(String name, LocalDate date, @Nullable Set<Asset> restrictSet) {
		// Name, date and a nullable restrict set go to the classification controller in one call;
		// the two-argument getClassification above goes to its own counterpart rather than through
		// this one.
		return dcClassification.getClassification(name, date, restrictSet);
	}

	@Override
	public SortedSet<LocalDate> getClassificationDates(final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcClassification.getClassificationDates(name, startDate, endDate);
	}

	@Override
	public SortedSet<Classification> getClassificationHeaders(final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcClassification.getClassificationHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<Classification> getClassificationHeadersForTag(
			final Tag tag, final LocalDate startDate, final LocalDate endDate) {
		return dcClassification.getClassificationHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getClassificationNames() {
		return dcClassification.getClassificationNames();
	}

	@Override
	public SortedSet<String> getActiveClassificationNames(
			@Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		// Dates may be null by annotation and are passed through unmodified. The same holds for
		// the other getActive...Names methods for classifications, schemes, currency attributes,
		// factor risk models and factor attributes.
		return dcClassification.getActiveClassificationNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getClassificationNamesForTag(final Tag tag) {
		return dcClassification.getClassificationNamesForTag(tag);
	}

	@Override
	public SortedSet<String> getActiveClassificationNamesForTag(
			Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcClassification.getActiveClassificationNamesForTag(tag, startDate, endDate);
	}

	@Override
	public Set<Tag> getTagsForClassificationName(final String name) {
		return dcClassification.getTagsForClassificationName(name);
	}
	
	@Override
	public ClassificationScheme getClassificationScheme(final ClassificationScheme entityHeader) {
		return dcClassificationScheme.getClassificationScheme(entityHeader);
	}

	/**
	 * This will get the classification scheme for the given name and date
	 * @param name
	 * @param date
	 * @return ClassificationScheme for the given name and date
	 */
	@Override
	public ClassificationScheme getClassificationScheme(final String name, final LocalDate date) {
		return dcClassificationScheme.getClassificationScheme(name, date);
	}

	@Override
	public SortedSet<LocalDate> getClassificationSchemeDates(final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcClassificationScheme.getClassificationSchemeDates(name, startDate, endDate);
	}

	@Override
	public SortedSet<ClassificationScheme> getClassificationSchemeHeaders(final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcClassificationScheme.getClassificationSchemeHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<ClassificationScheme> getClassificationSchemeHeadersForTag(
			final Tag tag, final LocalDate startDate, final LocalDate endDate) {
		return dcClassificationScheme.getClassificationSchemeHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getClassificationSchemeNames() {
		return dcClassificationScheme.getClassificationSchemeNames();
	}

	@Override
	public SortedSet<String> getClassificationSchemeNamesForTag(final Tag tag) {
		return dcClassificationScheme.getClassificationSchemeNamesForTag(tag);
	}

	@Override
	public SortedSet<String> getActiveClassificationSchemeNamesForTag(
			final Tag tag, final LocalDate startDate, final LocalDate endDate) {
		return dcClassificationScheme.getActiveClassificationSchemeNamesForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getActiveClassificationSchemeNames(
			@Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcClassificationScheme.getActiveClassificationSchemeNames(startDate, endDate);
	}

	@Override
	public Set<Tag> getTagsForClassificationSchemeName(final String name) {
		return dcClassificationScheme.getTagsForClassificationSchemeName(name);
	}
	
	@Override
	public CombinedClassificationInput getCombinedClassificationInput(final String name) {
		// Combined classification input shares the classification controller with the bucketized
		// and builder inputs, so all three kinds of input are kept next to the classifications
		// they build.
		return dcClassification.getCombinedClassificationInput(name);
	}
	
	@Override
	public ClassificationBuilderInput getClassificationBuilderInput(String name) {
		return dcClassification.getClassificationBuilderInput(name);
	}	

	/**
	 * This will get the currency for the given name
	 * @param name
	 * @return Currency for the given name
	 */
	@Override
	public Currency getCurrency(final String name) {		
		// Currencies are looked up by a single name string with no date, unlike currency
		// attributes, which also take a date.
		return dcCurrency.getCurrency(name);
	}
	
	/**
	 * This will get the currency attribute for the given attribute header
	 * @param attributeHeader
	 * @return CurrencyAttribute for the given attribute header
	 */
	@Override
	public CurrencyAttribute getCurrencyAttribute(final CurrencyAttribute attributeHeader) {
		// Header form for currency attributes, paired with getCurrencyAttributeHeaders.
		return dcCurrencyAttribute.getCurrencyAttribute(attributeHeader);
	}

	/**
	 * This will get the currency attribute for the given name and date
	 * @param name
	 * @param date
	 * @return CurrencyAttribute for the given name and date
	 */
	@Override
	public CurrencyAttribute getCurrencyAttribute(final String name, final LocalDate date) {
		return dcCurrencyAttribute.getCurrencyAttribute(name, date);
	}

	@Override
	public SortedSet<LocalDate> getCurrencyAttributeDates(
			final String attributeName, final LocalDate startDate, final LocalDate endDate) {
		return dcCurrencyAttribute.getCurrencyAttributeDates(attributeName, startDate, endDate);
	}

	@Override
	public SortedSet<CurrencyAttribute> getCurrencyAttributeHeaders(
			final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcCurrencyAttribute.getCurrencyAttributeHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<CurrencyAttribute> getCurrencyAttributeHeadersForTag(
			final Tag tag, final LocalDate startLocalDate, final LocalDate endLocalDate) {
		// The parameters are named startLocalDate and endLocalDate but carry the same start/end
		// pair as the sibling methods.
		return dcCurrencyAttribute.getCurrencyAttributeHeadersForTag(tag, startLocalDate, endLocalDate);
	}

	@Override
	public SortedSet<String> getCurrencyAttributeNames() {
		return dcCurrencyAttribute.getCurrencyAttributeNames();
	}

	@Override
	public SortedSet<String> getCurrencyAttributeNamesForTag(final Tag tag) {
		return dcCurrencyAttribute.getCurrencyAttributeNamesForTag(tag);
	}

	@Override
	public SortedSet<String> getActiveCurrencyAttributeNames(
			@Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcCurrencyAttribute.getActiveCurrencyAttributeNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getActiveCurrencyAttributeNamesForTag(
			Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcCurrencyAttribute.getActiveCurrencyAttributeNamesForTag(tag, startDate, endDate);
	}

	@Override
	public Set<Tag> getTagsForCurrencyAttributeName(final String name) {
		return dcCurrencyAttribute.getTagsForCurrencyAttributeName(name);
	}

	@Override
	public SortedSet<Currency> getCurrencySet() {
		// Returns every currency the currency controller knows, with no date or tag filter applied
		// here.
		return dcCurrency.getCurrencySet();
	}

	/**
	 * This will get the factor risk model for the given factor risk model header
	 * @param entityHeader
	 * @return FactorRiskModel for the given factor risk model header
	 */
	@Override
	public FactorRiskModel getFactorRiskModel(final FactorRiskModel entityHeader) {
		return dcFactorRiskModel.getFactorRiskModel(entityHeader);
	}
	
	@Override
	public FactorRiskModel getFactorRiskModel(final FactorRiskModel entityHeader, @Nullable final Set<Asset> restrictSet) {
		// Restrict set is @Nullable and goes to the factor risk model controller with the header
		// unchanged.
		return dcFactorRiskModel.getFactorRiskModel(entityHeader, restrictSet);
	}
	
	/**
	 * This will get the factor risk model for the given name and date
	 * @param name
	 * @param date
	 * @return FactorRiskModel for the given name and date
	 */
	@Override
	public FactorRiskModel getFactorRiskModel(final String name, final LocalDate date) {
		return dcFactorRiskModel.getFactorRiskModel(name, date);
	}

	@Override
	public FactorRiskModel getFactorRiskModel(final String name, final LocalDate date, @Nullable final Set<Asset> restrictSet) {
		return dcFactorRiskModel.getFactorRiskModel(name, date, restrictSet);
	}

	@Override
	public Set<String> getModelsReferencingAttribute(String attributeName, LocalDate date) {
		// Answers from the factor risk model side which model names use an attribute on a date;
		// the attribute controller is not consulted here.
		return dcFactorRiskModel.getModelsReferencingAttribute(attributeName, date);
	}

	@Override
	public SortedSet<LocalDate> getFactorRiskModelDates(final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcFactorRiskModel.getFactorRiskModelDates(name, startDate, endDate);
	}

	@Override
	public SortedSet<FactorRiskModel> getFactorRiskModelHeaders(final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcFactorRiskModel.getFactorRiskModelHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<FactorRiskModel> getFactorRiskModelHeadersForTag(
			final Tag tag, final LocalDate startDate, final LocalDate endDate) {
		return dcFactorRiskModel.getFactorRiskModelHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getFactorRiskModelNames() {
		return dcFactorRiskModel.getFactorRiskModelNames();
	}

	@Override
	public SortedSet<String> getActiveFactorRiskModelNames(
			@Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcFactorRiskModel.getActiveFactorRiskModelNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getFactorRiskModelNamesForTag(final Tag tag) {
		return dcFactorRiskModel.getFactorRiskModelNamesForTag(tag);
	}

	@Override
	public SortedSet<String> getActiveFactorRiskModelNamesForTag(
			Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcFactorRiskModel.getActiveFactorRiskModelNamesForTag(tag, startDate, endDate);
	}

	@Override
	public Set<Tag> getTagsForFactorRiskModelName(final String name) {
		return dcFactorRiskModel.getTagsForFactorRiskModelName(name);
	}

	/**
	 * This will get task instance which is executed last
	 * @param task
	 * @return Task instance which is executed last
	 */
	@Override
	public TaskInstance getLatest(final Task task) {
		// Returns a single TaskInstance for the task; which instance counts as the latest is
		// decided by the task controller.
		return dcTask.getLatest(task);
	}
	
	@Override
	public SortedSet<TaskInstance> getLatestTaskInstanceHeaders(String taskName, TaskType taskType){
		// Headers and full instances for the latest run are two separate task controller calls;
		// the header form lets a caller avoid loading full instances.
		return dcTask.getLatestTaskInstanceHeaders(taskName, taskType);
	}
	
	@Override
	public SortedSet<TaskInstance> getLatestTaskInstances(String taskName, TaskType taskType){
		return dcTask.getLatestTaskInstances(taskName, taskType);
	}

	@Override
	public TaskInstance getLatest(final Task task, final TaskInstanceStatus status) {
		// Adds a status filter to getLatest, passed through as a TaskInstanceStatus.
		return dcTask.getLatest(task, status);
	}
	
	@Override
	public AbstractPortfolio getPortfolio(final AbstractPortfolio portfolioHeader) {
		return dcPortfolio.getPortfolio(portfolioHeader);
	}

	@Override
	public PortfolioEntity getPortfolioEntity(final String name) {
		return dcPortfolio.getPortfolioEntity(name);
	}

	@Override
	public Set<PortfolioEntity> getPortfolioEntities() {
		return dcPortfolio.getPortfolioEntities();
	}

	/**
	 * This will get the portfolio for the given name and date
	 * @param name
	 * @param date
	 * @return Portfolio for the given name and date
	 */
	@Override
	public AbstractPortfolio getPortfolio(final String name, final LocalDate date) {
		// Name-and-date lookup, paired with the header-based getPortfolio above; both return
		// AbstractPortfolio.
		return dcPortfolio.getPortfolio(name, date);
	}

	@Override
	public SortedSet<LocalDate> getPortfolioDates(
			final String portfolioName, final LocalDate startDate, final LocalDate endDate) {
		return dcPortfolio.getPortfolioDates(portfolioName, startDate, endDate);
	}

	@Override
	public SortedSet<AbstractPortfolio> getPortfolioHeaders(
			final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcPortfolio.getPortfolioHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<AbstractPortfolio> getPortfolioHeadersForTag(
			final Tag tag, final LocalDate startDate, final LocalDate endDate) {
		return dcPortfolio.getPortfolioHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getPortfolioNames() {
		return dcPortfolio.getPortfolioNames();
	}
	
	@Override
	public boolean portfolioExists(final String name) {
		// Returns a primitive boolean, unlike classificationExists, factorRiskModelExists and
		// strategyExists, which return a boxed Boolean.
		return dcPortfolio.portfolioExists(name);
	}

	@Override
	public SortedSet<String> getPortfolioNamesForTag(final Tag tag) {
		return dcPortfolio.getPortfolioNamesForTag(tag);
	}
	
	@Override
	public SortedSet<String> getActivePortfolioNames(
			LocalDate startDate, LocalDate endDate) {
		// Unlike the other getActive...Names methods, these dates carry no @Nullable annotation,
		// though they are still passed through unchecked.
		return dcPortfolio.getActivePortfolioNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getActivePortfolioNamesForTag(
			Tag tag, LocalDate startDate, LocalDate endDate) {
		return dcPortfolio.getActivePortfolioNamesForTag(tag, startDate, endDate);
	}


	@Override
	public Set<Tag> getTagsForPortfolioName(final String name) {
		return dcPortfolio.getTagsForPortfolioName(name);
	}

	/**
	 * This will get the reference value time series for the given portfolio and attribute values
	 * @param portfolioName
	 * @param priceAttributeName
	 * @param baseCurrencyName
	 * @param exchangeRateAttributeName
	 * @param calc
	 * @return AttributeTimeSeriesMetadata<CurrencyValue> for the given portfolio and attribute values
	 */
	@Override
	public AttributeTimeSeriesMetadata<CurrencyValue> getReferenceValueTimeseriesForPortfolio(final String portfolioName,
			final String priceAttributeName,
			final String baseCurrencyName,
			final String exchangeRateAttributeName,
			final boolean calc) {
		// All five arguments go to the portfolio controller in the same order. The calc flag is
		// passed as given, and the result is built entirely by the portfolio controller.
		return dcPortfolio.getReferenceValueTimeseriesForPortfolio(portfolioName, priceAttributeName, baseCurrencyName, exchangeRateAttributeName, calc);
	}

	@Override
	public PortfolioDefaults getPortfolioDefaults(final String portfolioName) {
		// Paired with savePortfolioDefaults and deletePortfolioDefaults, all keyed by portfolio
		// name and all routed to the portfolio controller.
		return dcPortfolio.getPortfolioDefaults(portfolioName);
	}
	
	/**
	 * This will get the primary symbol desc
	 * @return Primary symbol desc
	 */
	@Override
	public String getPrimarySymbolDesc() {
		// The primary symbol description and name both come from the asset controller and are
		// written together through savePrimarySymbolInfo.
		return dcAsset.getPrimarySymbolDesc();
	}

	/**
	 * This will get the primary symbol name
	 * @return Primary symbol name
	 */
	@Override
	public String getPrimarySymbolName() {
		return dcAsset.getPrimarySymbolName();
	}
	
	@Override
	public Tag getTag(final String name) {
		return dcTag.getTag(name);
	}

	@Override
	public SortedSet<Tag> getTagSet() {
		return dcTag.getTagSet();
	}
	
	/**
	 * This will get the task for the given task header
	 * @param taskHeader
	 * @return Task object for the given task header
	 */
	@Override
	public Task getTask(final Task taskHeader) {		
		// Header form for tasks, paired with getTaskHeaders.
		return dcTask.getTask(taskHeader);
	}

	@Override
	public SortedSet<Task> getTaskHeaders(final String name, final ITaskType taskType, final Boolean includeArchived) {
		// includeArchived is a boxed Boolean passed as received, so a null reaches the task
		// controller rather than being turned into false here.
		return dcTask.getTaskHeaders(name, taskType, includeArchived);
	}
			
	@Override
	public SortedSet<Task> getTaskHeadersByParamNameAndOrValue(String paramName, String paramValue, final Boolean includeArchived, TaskType type) {
		return dcTask.getTaskHeadersByParamNameAndOrValue(paramName, paramValue, includeArchived, type);
	}
	
	/**
	 * This will get the task instance for the given task instance header
	 * @param taskInstanceHeader
	 * @return TaskInstance object for the given task instance header
	 */
	@Override
	public TaskInstance getTaskInstance(final TaskInstance taskInstanceHeader) {
		return dcTask.getTaskInstance(taskInstanceHeader);
	}

	@Override
	public SortedSet<TaskInstance> getTaskInstances(final String name, final ITaskType taskType, final DateTime startDateTime) {
		// getTaskInstances is overloaded on its third parameter (DateTime start, String lifecycle
		// id, Boolean includeArchived). A call passing a bare null literal there would not
		// compile, because Java cannot choose among the overloads; the caller must cast the null.
		return dcTask.getTaskInstances(name, taskType, startDateTime);
	}

	@Override
	public SortedSet<TaskInstance> getTaskInstances(final String name, final ITaskType taskType, final String lifecycleId) {
		return dcTask.getTaskInstances(name, taskType, lifecycleId);
	}

	@Override
	public SortedSet<TaskInstance> getTaskInstanceHeaders(final String name, final ITaskType taskType, final DateTime startDateTime) {
		// The same three-way overload by DateTime, String and Boolean exists for
		// getTaskInstanceHeaders, with the same rule that a bare null third argument is ambiguous.
		return dcTask.getTaskInstanceHeaders(name, taskType, startDateTime);
	}

	@Override
	public SortedSet<TaskInstance> getTaskInstanceHeaders(final String name, final ITaskType taskType, final String lifecycleId) {
		return dcTask.getTaskInstanceHeaders(name, taskType, lifecycleId);
	}

	@Override
	public SortedSet<TaskInstance> getTaskInstanceHeaders(String name, ITaskType taskType, Boolean archiveFlag) {
		return dcTask.getTaskInstanceHeaders(name, taskType, archiveFlag);
	}

	@Override
	public int getTaskInstanceCount(final Task taskHeader, final Boolean archiveFlag) {
		// Returns a primitive int; if the task controller's count ever exceeded Integer.MAX_VALUE
		// it could not be represented here, but this class adds no range check.
		return dcTask.getTaskInstanceCount(taskHeader, archiveFlag);
	}
	
	/**
	 * This will get the sorted set of task instance headers for the given task header
	 * @param task
	 * @param archiveFlag
	 * @return SortedSet task instance headers for the given task header
	 */
	@Override
	public SortedSet<TaskInstance> getTaskInstanceHeaders(final Task task, final Boolean archiveFlag) {
		return dcTask.getTaskInstanceHeaders(task, archiveFlag);
	}

	@Override
	public SortedSet<TaskInstance> getTaskInstanceHeadersByParamNameAndOrValue(String paramName, String paramValue, final Boolean includeArchived, TaskType type) {
		// Parameter name and value go on together with the archive flag and TaskType. The same
		// argument set is used by the task, task instance and task instance header variants.
		return dcTask.getTaskInstanceHeadersByParamNameAndOrValue(paramName, paramValue, includeArchived, type);
	}
	
	@Override
	public SortedSet<String> getTaskInstanceNames(Boolean archiveFlag) {
		// Names of task instances, filtered only by the boxed archive flag; the type-filtered
		// variant follows.
		return dcTask.getTaskInstanceNames(archiveFlag);
	}

	@Override
	public SortedSet<String> getTaskInstanceNamesForType(ITaskType type, Boolean archiveFlag) {
		return dcTask.getTaskInstanceNamesForType(type, archiveFlag);
	}

	/**
	 * This will get the task instance result for a given task instance header
	 * @param taskInstanceHeader
	 * @return TaskInstanceResult for a given task instance header
	 */
	@Override
	public TaskInstanceResult getTaskInstanceResult(final TaskInstance taskInstanceHeader) {
		// Header form for a task instance's result object, routed to the task controller like all
		// result reads.
		return dcTask.getTaskInstanceResult(taskInstanceHeader);
	}

	@Override
	public Collection<PeriodAssetData> getTaskInstanceResultAssetData(
			final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate, final Asset asset) {
		// Asset result data comes in two shapes: this one returns the period objects, while the
		// overload with a statistic name returns a date-keyed map of values for that one
		// statistic.
		return dcTask.getTaskInstanceResultAssetData(taskInstanceHeader, startDate, endDate, asset);
	}

	@Override
	public Map<LocalDate, ?> getTaskInstanceResultAssetData(
			final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate, final Asset asset, final String statisticName) {
		return dcTask.getTaskInstanceResultAssetData(taskInstanceHeader, startDate, endDate, asset, statisticName);
	}
	
	@Override
	public Collection<PeriodEntityData> getTaskInstanceResultEntityData(
			final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate, final String entityName, int rowLimit) {
		// rowLimit is a primitive int passed through; a limit of zero or a negative value is not
		// screened here, so its effect is set by the task controller.
		return dcTask.getTaskInstanceResultEntityData(taskInstanceHeader, startDate, endDate, entityName, rowLimit);
	}

	@Override
	public Map<LocalDate, ?> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader, 
			final LocalDate startDate, final LocalDate endDate, final String entityName, final String statisticName, int rowLimit) {
		return dcTask.getTaskInstanceResultEntityData(taskInstanceHeader, startDate, endDate, entityName, statisticName, rowLimit);
	}

	@Override
	public Map<LocalDate, Map<String, ?>> getTaskInstanceResultEntityStatisticData(final TaskInstance taskInstanceHeader,
			final LocalDate startDate, final LocalDate endDate, final String statisticName) {
		// Returns a map from date to a String-keyed map of values for one statistic, one level
		// deeper than the single-entity statistic form.
		return dcTask.getTaskInstanceResultEntityStatisticData(taskInstanceHeader, startDate, endDate, statisticName);
	}

	@Override
	public Collection<PeriodEntityData> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader,
			final LocalDate startDate, final LocalDate endDate, final String entityName, final IDataControllerTask.TypeOfData typeOfData, int rowLimit) {
		// Entity data narrowed by a TypeOfData, alongside the entity name and row limit.
		return dcTask.getTaskInstanceResultEntityData(taskInstanceHeader, startDate, endDate, entityName, typeOfData, rowLimit);
	}
		
	@Override
	public Map<String, Map<String, ?>> getTaskInstanceResultEntityData(final TaskInstance taskInstance,
			final LocalDate date, final Set<String> columnDisplayNames, int rowLimit) {
		// Unlike the other entity data reads, this takes one date and a set of column display
		// names instead of a date range and entity name.
		return dcTask.getTaskInstanceResultEntityData(taskInstance, date, columnDisplayNames, rowLimit);
	}
	
	@Override
	public Collection<PeriodSummaryData> getTaskInstanceResultSummaryData(
			final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate, int rowLimit) {
		return dcTask.getTaskInstanceResultSummaryData(taskInstanceHeader, startDate, endDate, rowLimit);
	}
	
	@Override
	public Map<LocalDate, ?> getTaskInstanceResultSummaryData(
			final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate, final String statisticName, int rowLimit) {
		// Summary data mirrors the asset data pair: period objects from the overload above, or a
		// date-keyed map when a statistic name is given.
		return dcTask.getTaskInstanceResultSummaryData(taskInstanceHeader, startDate, endDate, statisticName, rowLimit);
	}
	
	@Override
	public SortedSet<TaskInstance> getTaskInstances(final String name, final ITaskType taskType, final Boolean includeArchived) {
		return dcTask.getTaskInstances(name, taskType, includeArchived);
	}

	/**
	 * This will get the sorted set of task instances for the given task header
	 * @param taskHeader
	 * @param includeArchived
	 * @return SortedSet of task instances for the given task header
	 */
	@Override
	public SortedSet<TaskInstance> getTaskInstances(final Task taskHeader, final Boolean includeArchived) {
		// Task-header form of getTaskInstances; the archive flag is again a boxed Boolean passed
		// through.
		return dcTask.getTaskInstances(taskHeader, includeArchived);
	}
	
	@Override
	public SortedSet<TaskInstance> getTaskInstancesByParamNameAndOrValue(String paramName, String paramValue, final Boolean includeArchived, TaskType type) {
		return dcTask.getTaskInstancesByParamNameAndOrValue(paramName, paramValue, includeArchived, type);
	}
	
	@Override
	public SortedSet<String> getTaskNames(final Boolean includeArchived) {
		return dcTask.getTaskNames(includeArchived);
	}

	@Override
	public Map<ITaskType, Set<String>> getTaskNamesGroupedByType(final Boolean includeArchived) {
		// Groups task names by ITaskType in a map built by the task controller.
		return dcTask.getTaskNamesGroupedByType(includeArchived);
	}

	@Override
	public SortedSet<String> getTaskNames(final ITaskType type, final Boolean includeArchived) {
		return dcTask.getTaskNames(type, includeArchived);
	}

	@Override
	public SortedSet<Task> getTasks(final String name, final ITaskType taskType, final Boolean includeArchived) {
		return dcTask.getTasks(name, taskType, includeArchived);
	}
	
	@Override
	public SortedSet<Task> getTasksByParamNameAndOrValue(String paramName, String paramValue, final Boolean includeArchived, TaskType type) {
		return dcTask.getTasksByParamNameAndOrValue(paramName, paramValue, includeArchived, type);
	}
	
	@Override
	public EncryptionType isAttributeEncrypted(final String attributeName) {
		// Single-name form of areAttributesEncrypted, routed to the same attribute controller.
		return dcAttribute.isAttributeEncrypted(attributeName);
	}
	
	@Override
	public boolean isDataSourceValid() {
		// Starts false, so any path that does not reach the assignment after the probe returns
		// false.
		boolean result = false;
		
		try {
			// The probe asks for the account headers of a fixed name and discards the result. Only
			// whether the call completes matters: an empty result still counts as valid, since
			// reaching the data source is what is being tested.
			dcAccount.getAccountHeaders("FOOBAR");
			result = true;
		} catch (DataException e) {
			e.printStackTrace();
			LOG.warn("DataController data source state invalid, unable to connect");
		}
		
		return result;
	}
	
	@Override
	public EncryptionType isFactorRiskModelEncrypted(final String modelName) {
		// Single-model form of areFactorRiskModelsEncrypted.
		return dcFactorRiskModel.isFactorRiskModelEncrypted(modelName);
	}
	
	@Override
	public Set<String> getPrimarySymbolsForDate(final LocalDate date) {
		// Returns the primary symbols the asset controller reports for one date.
		return dcAsset.getPrimarySymbolsForDate(date);
	}
	
	@Override
	public boolean isMarketAssetLive(final String primarySymbol, final LocalDate date) {
		// Single-symbol liveness check. The set form below returns a Set<String> rather than a
		// per-symbol map, so callers read the answer from which strings it contains.
		return dcAsset.isMarketAssetLive(primarySymbol, date);
	}
	
	@Override
	public Set<String> areMarketAssetLive(final Set<String> symbols, final LocalDate date) {
		return dcAsset.areMarketAssetLive(symbols, date);
	}

	/**
	 * This will rename the account for the given oldName to newName
	 * @param oldName
	 * @param newName
	 */
	@Override
	public void renameAccount(final String oldName, final String newName) {		
		// Arguments go to the account controller in the order old name, new name.
		dcAccount.renameAccount(oldName, newName);
	}

	/**
	 * This will rename the asset for the given oldName to newName
	 * @param oldName
	 * @param newName
	 */
	@Override
	public void renameAsset(final String oldName, final String newName) {
		throw new UnsupportedOperationException(NYI);
	}

	@Override
	public void renameAttribute(final String oldName, final String newName) {
		throw new UnsupportedOperationException(NYI);
	}

	@Override
	public void renameClassification(final String oldName, final String newName) {
		throw new UnsupportedOperationException(NYI);
	}

	@Override
	public void renameClassificationScheme(final String oldName, final String newName) {
		throw new UnsupportedOperationException(NYI);
	}

	@Override
	public void renameCurrency(final String oldName, final String newName) {
		throw new UnsupportedOperationException(NYI);
	}

	@Override
	public void renameFactorRiskModel(final String oldName, final String newName) { 
		throw new UnsupportedOperationException(NYI);
	}

	/**
	 * This will rename the portfolio for the given oldName to newName
	 * @param oldName
	 * @param newName
	 */
	@Override
	public void renamePortfolio(final String oldName, final String newName) {		
		// Same old-name, new-name order as renameAccount, routed to the portfolio controller.
		dcPortfolio.renamePortfolio(oldName, newName);
	}
	
	@Override
	public void renameTag(final String oldName, final String newName) {
		throw new UnsupportedOperationException(NYI);
	}

	/**
	 * This will save the given account
	 * @param entity
	 */
	@Override
	public void saveAccount(final Account entity) {
		dcAccount.saveAccount(entity);
	}

	@Override
	public void saveAccountSet(final Set<? extends Account> entities) {
		// The set is typed with a wildcard, so a set of any Account subtype can be passed without
		// copying it into a Set<Account>.
		dcAccount.saveAccountSet(entities);
	}

	/**
	 * This will save the given asset
	 * @param entity
	 */
	@Override
	public void saveAsset(final Asset entity) {
		dcAsset.saveAsset(entity);
	}

	@Override
	public void saveAssetSet(final Set<? extends Asset> entities) {
		// Wildcard set of Asset subtypes, handed to the asset controller as one batch.
		dcAsset.saveAssetSet(entities);
	}

	/**
	 * This will save the given attribute
	 * @param entity
	 */
	@Override
	public void saveAttribute(final Attribute<?> entity) {
		// Each of the three saveAttribute overloads forwards to its own counterpart instead of
		// filling in defaults and calling the widest form. Default encryption and update-only
		// behaviour are therefore decided in the attribute controller, not here.
		dcAttribute.saveAttribute(entity);
	}
	
	/**
	 * This will save the given attribute	 
	 * @param entity
	 * @param encryption
	 */
	@Override
	public void saveAttribute(final Attribute<?> entity, final EncryptionType encryption) {
		dcAttribute.saveAttribute(entity, encryption);
	}
		
	/**
	 * This will save the given attribute	 
	 * @param entity
	 * @param updateOnly
	 * @param encryption
	 */
	@Override
	public void saveAttribute(final Attribute<?> entity, final boolean updateOnly, final EncryptionType encryption) {
		dcAttribute.saveAttribute(entity, updateOnly, encryption);
	}

	@Override
	public void saveAttributeSet(final Set<? extends Attribute<?>> entities) {
		// saveAttributeSet has five forms here: plain, with encryption, with sparse attribute
		// names, with both, and a map from attribute to AccessModel. Each one forwards separately.
		dcAttribute.saveAttributeSet(entities);
	}
	
	@Override	
	public void saveAttributeSet(final Set<? extends Attribute<?>> entities, final EncryptionType encryption) {
		dcAttribute.saveAttributeSet(entities, encryption);
	}
	
	@Override
	public void saveAttributeSet(final Set<? extends Attribute<?>> entities, final Set<String> sparseAttributesNames) {
		// sparseAttributesNames is a set of attribute names passed beside the entities; the same
		// reference reaches the attribute controller.
		dcAttribute.saveAttributeSet(entities, sparseAttributesNames);
	}

	@Override
	public void saveAttributeSet(final Set<? extends Attribute<?>> entities, final EncryptionType encryption, final Set<String> sparseAttributesNames) {
		dcAttribute.saveAttributeSet(entities, encryption, sparseAttributesNames);
	}
	
	/**
	 * This will save the input for the given bucketized classification
	 * @param input
	 */
	@Override
	public void saveBucketizedClassificationInput(final BucketizedClassificationInput input) {
		dcClassification.saveBucketizedClassificationInput(input);
	}
	
	@Override
	public void saveClassification(final Classification entity) {
		// Single classification save; the set form and the form with an AccessModel are separate
		// routes to the same controller.
		dcClassification.saveClassification(entity);
	}
	
	@Override
	public void saveClassificationScheme(final ClassificationScheme entity) {
		dcClassificationScheme.saveClassificationScheme(entity);
	}

	@Override
	public void saveClassificationSchemeSet(final Set<? extends ClassificationScheme> entities) {
		// Wildcard set of ClassificationScheme subtypes; the map form with access models appears
		// further down.
		dcClassificationScheme.saveClassificationSchemeSet(entities);
	}
	
	@Override
	public void saveClassificationSet(final Set<? extends Classification> entities) {
		dcClassification.saveClassificationSet(entities);
	}

	@Override
	public void saveCombinedClassificationInput(final CombinedClassificationInput input) {
		dcClassification.saveCombinedClassificationInput(input);
	}

	@Override
	public void saveCurrency(final Currency entity) {
		dcCurrency.saveCurrency(entity);
	}
	
	@Override
	public void saveCurrencyAttribute(final CurrencyAttribute attribute) {
		// Currency attributes save singly or as a plain Set<CurrencyAttribute>, which, unlike the
		// other set saves, is not wildcard-typed.
		dcCurrencyAttribute.saveCurrencyAttribute(attribute);
	}

	@Override
	public void saveCurrencyAttributes(final Set<CurrencyAttribute> attributes) {
		dcCurrencyAttribute.saveCurrencyAttributes(attributes);
	}

	@Override
	public void saveCurrencySet(final Set<? extends Currency> entities) {
		dcCurrency.saveCurrencySet(entities);
	}

	/**
	 * This will save the given factor risk model
	 * @param entity
	 * @param frmAttributes
	 * @param encryption
	 */
	@Override
	public void saveFactorRiskModel(final FactorRiskModel entity, final Set<Attribute<?>> frmAttributes, final EncryptionType encryption) {
		// saveFactorRiskModel has seven overloads in this class, and every one forwards straight
		// to its counterpart in the factor risk model controller. No overload here supplies
		// defaults for another, so the behaviour of the shorter forms is set there.
		dcFactorRiskModel.saveFactorRiskModel(entity, frmAttributes, encryption);
	}

	/**
	 * This will save the given factor risk model
	 * @param entity
	 * @param encryption
	 */
	@Override
	public void saveFactorRiskModel(final FactorRiskModel entity, final EncryptionType encryption) {
		dcFactorRiskModel.saveFactorRiskModel(entity, encryption);
	}

	/**
	 * This will save the given factor risk model
	 * @param entity
	 * @param frmAttributes
	 * @param encryption
	 * @param sparseAttributesNames
	 * @param hasRisk
	 * @param hasReturn
	 * @param hasExposure
	 */
	@Override
	public void saveFactorRiskModel(final FactorRiskModel entity, final Set<Attribute<?>> frmAttributes, final EncryptionType encryption,
			final Set<String> sparseAttributesNames, final boolean hasRisk, final boolean hasReturn, final boolean hasExposure) {
		// The three booleans are positional, in the order hasRisk, hasReturn, hasExposure, so
		// swapping two of them at a call site still compiles.
		dcFactorRiskModel.saveFactorRiskModel(entity, frmAttributes, encryption, sparseAttributesNames, hasRisk, hasReturn, hasExposure);
	}

	@Override
	public void saveFactorRiskModelSet(final Set<? extends FactorRiskModel> entities, final EncryptionType encryption) {
		// Set form with one encryption type applied to the whole call; a plain set form and a map
		// form with access models also exist.
		dcFactorRiskModel.saveFactorRiskModelSet(entities, encryption);
	}

	/**
	 * This will save the given portfolio
	 * @param portfolio
	 */
	@Override
	public void savePortfolio(final AbstractPortfolio portfolio) {
		dcPortfolio.savePortfolio(portfolio);
	}
	
	/**
	 * This will save the given portfolio
	 * @param portfolio
	 * @param append
	 */
	@Override
	public void savePortfolio(final AbstractPortfolio portfolio, final boolean append) {
		// The append flag is passed through as given; the single-argument savePortfolio goes to
		// its own counterpart rather than to this one.
		dcPortfolio.savePortfolio(portfolio, append);
	}
	
	@Override
	public void savePortfolioSet(final Set<? extends AbstractPortfolio> portfolios) {
		// savePortfolioSet has three forms here: a plain set, a map from portfolio to AccessModel,
		// and a portfolio name with a set. All three go to the portfolio controller.
		dcPortfolio.savePortfolioSet(portfolios);
	}
	
	@Override
	public void savePortfolioReferenceValues(final Set<AbstractPortfolio> portfolios) {
		// Saves reference values for a set of portfolios, typed as Set<AbstractPortfolio> rather
		// than with a wildcard.
		dcPortfolio.savePortfolioReferenceValues(portfolios);
	}
	
	@Override
	public void savePortfolioSet(final Map<? extends AbstractPortfolio, AccessModel> entities) {
		dcPortfolio.savePortfolioSet(entities);
	}
	
	@Override
	public void savePortfolioDefaults(final String portfolioName, final PortfolioDefaults portfolioDefaults) {
		dcPortfolio.savePortfolioDefaults(portfolioName, portfolioDefaults);
	}
		
	@Override
	public String getHoldingsAttributeNameForPortfolio(String portfolioName) {
		// Asks the portfolio controller which attribute name holds a portfolio's holdings; the
		// attribute controller is not involved.
		return dcPortfolio.getHoldingsAttributeNameForPortfolio(portfolioName);
	}
	
	@Override
	public void savePrimarySymbolInfo(final String name, final String desc) {
		// Writes the pair read back by getPrimarySymbolName and getPrimarySymbolDesc, through the
		// asset controller.
		dcAsset.savePrimarySymbolInfo(name, desc);
	}
	
	/**
	 * This will save the given tag
	 * @param entity
	 */
	@Override
	public void saveTag(final Tag entity) {
		dcTag.saveTag(entity);
	}

	@Override
	public void saveTagSet(final Set<? extends Tag> entities) {
		// Wildcard set of Tag subtypes, saved in one call.
		dcTag.saveTagSet(entities);
	}

	/**
	 * This will save the task
	 * @param task
	 */
	@Override
	public void saveTask(final Task task) {
		dcTask.saveTask(task);
	}

	@Override
	public void saveTaskInstance(final TaskInstance taskInstance) {
		// Saves a single task instance; the set form saveTaskInstanceSet further down is a
		// separate route.
		dcTask.saveTaskInstance(taskInstance);
	}
	
	/**
	 * This will save the given taskInstance result
	 * @param taskInstance
	 * @param result
	 */
	@Override
	public void saveTaskInstanceResult(final TaskInstance taskInstance, final TaskInstanceResult result) {
			dcTask.saveTaskInstanceResult(taskInstance, result);
	}
	
	@Override
	public void saveTaskInstanceResultAssetData(final TaskInstance taskInstance, final PeriodAssetData result) {
		// Asset result data can be saved singly or as a set; both forms add through the task
		// controller, while replaceTaskInstanceResultAssetData is a separate call.
		dcTask.saveTaskInstanceResultAssetData(taskInstance, result);
	}

	@Override
	public void saveTaskInstanceResultAssetData(final TaskInstance taskInstance, final Set<PeriodAssetData> result) {
		dcTask.saveTaskInstanceResultAssetData(taskInstance, result);
	}
	
	@Override
	public void replaceTaskInstanceResultAssetData(
			final TaskInstance taskInstance, 
			final Set<PeriodAssetData> result) {
		// Replace and save are distinct task controller methods; what replace removes before
		// writing is defined there, not here.
		dcTask.replaceTaskInstanceResultAssetData(taskInstance, result);
	}

	@Override
	public void saveTaskInstanceResultEntityData(final TaskInstance taskInstance, final PeriodEntityData result) {
		dcTask.saveTaskInstanceResultEntityData(taskInstance, result);
	}

	@Override
	public void saveTaskInstanceResultEntityData(final TaskInstance taskInstance, Set<PeriodEntityData> result) {
		dcTask.saveTaskInstanceResultEntityData(taskInstance, result);
	}
	
	@Override
	public void saveTaskInstanceResultEntityData(final TaskInstance taskInstance, Set<PeriodEntityData> result, IDataControllerTask.TypeOfData typeOfData) {
		// Set form of entity data save tagged with a TypeOfData, matching the ByType delete and
		// read variants.
		dcTask.saveTaskInstanceResultEntityData(taskInstance, result, typeOfData);		
	}
		
	@Override
	public void replaceTaskInstanceResultEntityDataSet(
			final TaskInstance taskInstance, 
			final Set<PeriodEntityData> result) {
		// Entity data replacement comes with and without a TypeOfData, each forwarded to its own
		// counterpart.
		dcTask.replaceTaskInstanceResultEntityDataSet(taskInstance, result);
	}
	
	@Override
	public void replaceTaskInstanceResultEntityDataSet(
			final TaskInstance taskInstance, 
			final Set<PeriodEntityData> result,
			final IDataControllerTask.TypeOfData typeOfData) {
		dcTask.replaceTaskInstanceResultEntityDataSet(taskInstance, result, typeOfData);
	}
	
	@Override
	public void saveTaskInstanceResultSummaryData(final TaskInstance taskInstance, final PeriodSummaryData result) {
		// Summary data saves come singly or as a set, like asset and entity data.
		dcTask.saveTaskInstanceResultSummaryData(taskInstance, result);
	}

	@Override
	public void saveTaskInstanceResultSummaryData(final TaskInstance taskInstance, final Set<PeriodSummaryData> result) {
		dcTask.saveTaskInstanceResultSummaryData(taskInstance, result);
	}

	@Override
	public void saveTaskInstanceSet(Set<TaskInstance> taskInstances){
		dcTask.saveTaskInstanceSet(taskInstances);
	}
	
	@Override
	public void saveTaskSet(final Set<Task> tasks) {
		// Set form of saveTask; the map form with AccessModel is separate.
		dcTask.saveTaskSet(tasks);
	}
	
	/**
	 * This will get the factor attribute for the given attribute header
	 * @param attributeHeader
	 * @return FactorAttribute for the given attribute header
	 */
	@Override
	public FactorAttribute getFactorAttribute(final FactorAttribute attributeHeader) {
		// Header form for factor attributes, paired with getFactorAttributeHeaders.
		return dcFactorAttribute.getFactorAttribute(attributeHeader);
	}

	/**
	 * This will get the factor attribute for the given name and date
	 * @param name
	 * @param date
	 * @return FactorAttribute for the given name and date
	 */
	@Override
	public FactorAttribute getFactorAttribute(final String name, final LocalDate date) {
		return dcFactorAttribute.getFactorAttribute(name, date);
	}

	@Override
	public SortedSet<String> getFactorAttributeNames() {
		// Lists all factor attribute names with no tag or date filter.
		return dcFactorAttribute.getFactorAttributeNames();
	}

	@Override
	public SortedSet<String> getActiveFactorAttributeNames(
			@Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcFactorAttribute.getActiveFactorAttributeNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getFactorAttributeNamesForTag(final Tag tag) {
		return dcFactorAttribute.getFactorAttributeNamesForTag(tag);
	}

	@Override
	public SortedSet<String> getActiveFactorAttributeNamesForTag(
			Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcFactorAttribute.getActiveFactorAttributeNamesForTag(tag, startDate, endDate);
	}

	@Override
	public Set<Tag> getTagsForFactorAttributeName(final String name) {
		return dcFactorAttribute.getTagsForFactorAttributeName(name);
	}

	@Override
	public SortedSet<FactorAttribute> getFactorAttributeHeadersForTag(
			final Tag tag, final LocalDate startDate, final LocalDate endDate) {
		// Tag plus optional date range, forwarded as given to the factor attribute controller.
		return dcFactorAttribute.getFactorAttributeHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<FactorAttribute> getFactorAttributeHeaders(
			final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcFactorAttribute.getFactorAttributeHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<LocalDate> getFactorAttributeDates(
			final String attributeName, final LocalDate startDate, final LocalDate endDate) {
		return dcFactorAttribute.getFactorAttributeDates(attributeName, startDate, endDate);
	}
	
	@Override
	public void saveFactorAttributes(final Set<FactorAttribute> attributes) {
		// Factor attributes save as a plain Set<FactorAttribute> or one at a time.
		dcFactorAttribute.saveFactorAttributes(attributes);
	}
	
	@Override
	public void saveFactorAttribute(final FactorAttribute attribute) {
		dcFactorAttribute.saveFactorAttribute(attribute);
	}

	/**
	 * This will get the country for the given isoCountryCode
	 * @param isoCountryCode
	 * @return Country for the given isoCountryCode
	 */
	@Override
	public Country getCountry(final String isoCountryCode) {
		// Countries are keyed by an ISO country code string rather than a name; the same key is
		// used for the delete methods.
		return dcCountry.getCountry(isoCountryCode);
	}

	/**
	 * This will get the set of countries for the given iso country code set
	 * @param isoCodes
	 * @return SortedSet of countries for the given iso country code set 
	 */
	@Override
	public SortedSet<Country> getCountrySet(final Set<String> isoCodes) {
		// The set of codes is passed as given; codes with no matching country are handled by the
		// country controller.
		return dcCountry.getCountrySet(isoCodes);
	}
	
	/**
	 * This will get the set of all the available countries
	 * @return SortedSet of all the available countries
	 */
	@Override
	public SortedSet<Country> getCountrySet() {
		return dcCountry.getCountrySet();
	}

	/**
	 * This will save the given country
	 * @param country
	 */
	@Override
	public void saveCountry(final Country country) {
		dcCountry.saveCountry(country);
	}

	/**
	 * This will save the given set of countries
	 * @param countries
	 */
	@Override
	public void saveCountrySet(final Set<? extends Country> countries) {
		// Wildcard set of Country subtypes saved in one call.
		dcCountry.saveCountrySet(countries);
	}

	/**
	 * This will delete the given country
	 * @param isoCountryCode
	 */
	@Override
	public void deleteCountry(final String isoCountryCode) {
		dcCountry.deleteCountry(isoCountryCode);
	}

	/**
	 * This will delete the given set of countries
	 * @param isoCountryCodes
	 */
	@Override
	public void deleteCountrySet(final Set<String> isoCountryCodes) {
		// Deletes by a set of code strings, not by Country objects.
		dcCountry.deleteCountrySet(isoCountryCodes);
	}
	
	/**
	 * This will get the set of attribute entities for the given tag and names
	 * @param tag
	 * @param names
	 * @return set of attribute entities for the given tag and names
	 */
	@Override
	public Set<AttributeEntity> getCountryAttributeEntities(Tag tag, Set<String> names) {
		// Returns generic AttributeEntity objects from the country attribute controller, filtered
		// by tag and names.
		return dcCountryAttribute.getCountryAttributeEntities(tag, names);
	}
	
	/**
	 * This will get the country attribute for the given attribute header
	 * @param attributeHeader
	 * @return CountryAttribute for the given attribute header
	 */
	@Override
	public CountryAttribute<?> getCountryAttribute(final CountryAttribute<?> attributeHeader) {
		// The only explicit argument check in this class: a null header fails here with a
		// NullPointerException carrying this message, before the country attribute controller is
		// reached.
		Preconditions.checkNotNull(attributeHeader, "attributeHeader cannot be null");

		return dcCountryAttribute.getCountryAttribute(attributeHeader);
	}
	
	/**
	 * This will get the country attribute for the given name and date
	 * @param name
	 * @param date
	 * @return CountryAttribute for the given name and date
	 */
	@Override
	public CountryAttribute<?> getCountryAttribute(final String name, final LocalDate date) {
		// Unlike the header form above, the name-and-date form has no null check here.
		return dcCountryAttribute.getCountryAttribute(name, date);
	}

	@Override
	public SortedSet<CountryAttribute<?>> getCountryAttributeHeaders(
			@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		// All three arguments are @Nullable and passed through; with all three null, which headers
		// come back is up to the country attribute controller.
		return dcCountryAttribute.getCountryAttributeHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<LocalDate> getCountryAttributeDates(@Nullable String attributeName, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		// Same three nullable arguments as getCountryAttributeHeaders.
		return dcCountryAttribute.getCountryAttributeDates(attributeName, startDate, endDate);
	}

	@Override
	public SortedSet<String> getCountryAttributeNames() {
		return dcCountryAttribute.getCountryAttributeNames();
	}

	@Override
	public SortedSet<CountryAttribute<?>> getCountryAttributeHeadersForTag(
			Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		return dcCountryAttribute.getCountryAttributeHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getCountryAttributeNamesForTag(final Tag tag) {
		return dcCountryAttribute.getCountryAttributeNamesForTag(tag);
	}

	@Override
	public Set<Tag> getTagsForCountryAttributeName(final String name) {
		return dcCountryAttribute.getTagsForCountryAttributeName(name);
	}
	
	/**
	 * This will save the given country attribute
	 * @param attribute
	 */
	@Override
	public void saveCountryAttribute(final CountryAttribute<?> attribute) {
		dcCountryAttribute.saveCountryAttribute(attribute);
	}

	@Override
	public void saveCountryAttributes(final Set<CountryAttribute<?>> attributes) {
		// Country attributes save singly or as a set; updateCountryAttributes is a separate route
		// taking the same set type.
		dcCountryAttribute.saveCountryAttributes(attributes);
	}
	
	@Override
	public void createCountryAttributeEntity(final AttributeEntity entity) {
		// Creating and updating country attribute entities both use the generic AttributeEntity
		// type, routed to the country attribute controller.
		dcCountryAttribute.createCountryAttributeEntity(entity);
	}
	
	@Override
	public AttributeEntity getCountryAttributeEntity(String name) {
		return dcCountryAttribute.getCountryAttributeEntity(name);
	}
	
	@Override
	public SortedSet<LocalDate> getCountryAttributeDateRange(final String name, final LocalDate startDate, final LocalDate endDate) {
		// Both this and getCountryAttributeDates take a name and start/end dates and return sorted
		// dates, yet they call different controller methods, so their results can differ.
		return dcCountryAttribute.getCountryAttributeDateRange(name, startDate, endDate);
	}
	
	@Override
	public void updateCountryAttributeEntity(final AttributeEntity entity) {
		dcCountryAttribute.updateCountryAttributeEntity(entity);
	}

	@Override
	public void updateCountryAttributes(final Set<CountryAttribute<?>> countries){
		// Update route for a set of country attributes, distinct from the save route above.
		dcCountryAttribute.updateCountryAttributes(countries);
	}
	
	/**
	 * This will get the factor exposure for the given factor risk model, factor name, date and set of assets
	 * @param frmName
	 * @param factorName
	 * @param date
	 * @param restrictSet
	 * @return Factor exposure for the given factor risk model, factor name, date and set of assets
	 */
	
	@Override
	public Attribute<Double> getFactorExposure(final String frmName, final String factorName, final LocalDate date, final Set<Asset> restrictSet) {
		// Single-factor form; the plural form below returns a map of exposures for several factor
		// names in one call.
		return dcFactorRiskModel.getFactorExposure(frmName, factorName, date, restrictSet);
	}

	/**
	 * This will get the factor exposures for the given factor risk model, factor names, date and set of assets
	 * @param frmName
	 * @param factorNames
	 * @param date
	 * @param restrictSet
	 * @return A Map of factor name vs its exposures
	 */	
	@Override
	public Map<String, Attribute<Double>> getFactorExposures(final String frmName, final Set<String> factorNames, final LocalDate date,
			final Set<Asset> restrictSet) {
		// Both exposure reads go to the factor risk model controller, with the restrict set
		// reference passed through.
		return dcFactorRiskModel.getFactorExposures(frmName, factorNames, date, restrictSet);
	}

	@Override
	public SortedSet<LocalDate> getFactorExposureDates(final String frmName, final String factorName, final LocalDate startDate,
			final LocalDate endDate) {
		// Dates for one factor's exposure within a model and range.
		return dcFactorRiskModel.getFactorExposureDates(frmName, factorName, startDate, endDate);
	}

	@Override
	public Map<LocalDate, Map<String, Double>> getFactorVariances(String frmName, LocalDate startDate, LocalDate endDate) {
		// Returns a date-keyed map whose values are String-keyed maps of Double, built by the
		// factor risk model controller.
		return dcFactorRiskModel.getFactorVariances(frmName, startDate, endDate);
	}

	@Override
	public Collection<PeriodEntityData> getTaskInstanceResultEntityDataWithDateLimit(
			final TaskInstance taskInstanceHeader,
			final LocalDate endDate,
			final String entityName,
			final int dateLimit) {
		// The WithDateLimit reads take an end date and a count of dates instead of a start date,
		// so the window is counted back from the end date by the task controller.
		return dcTask.getTaskInstanceResultEntityDataWithDateLimit(taskInstanceHeader, endDate, entityName, dateLimit);
	}
	
	@Override
	public Map<LocalDate, ?> getTaskInstanceResultEntityDataWithDateLimit(
			final TaskInstance taskInstanceHeader,
			final LocalDate endDate,
			final String entityName,
			final String statisticName,
			final int dateLimit) {
		// Statistic form of the date-limited read, returning a date-keyed map.
		return dcTask.getTaskInstanceResultEntityDataWithDateLimit(taskInstanceHeader, endDate, entityName, statisticName, dateLimit);
	}
	
	@Override
	public Collection<PeriodEntityData> getTaskInstanceResultEntityDataWithDateLimit(
			final TaskInstance taskInstanceHeader,
			final LocalDate endDate,
			final String entityName,
			final IDataControllerTask.TypeOfData typeOfData,
			final int dateLimit) {
		// TypeOfData form of the date-limited read.
		return dcTask.getTaskInstanceResultEntityDataWithDateLimit(taskInstanceHeader, endDate, entityName, typeOfData, dateLimit);
	}

	@Override
	public boolean taskExists(String taskName, ITaskType taskType) {
		// Primitive boolean answer for a name and ITaskType pair.
		return dcTask.taskExists(taskName, taskType);
	}

	/**
	 * This will save the given corporate action for the asset and date with respective encryption
	 * @param asset
	 * @param date
	 * @param corporateActions
	 * @param encrypted
	 */
	@Override
	public void saveCorporateActions(Asset asset, LocalDate date, Set<CorporateAction> corporateActions, boolean encrypted) {
		// The encrypted flag is a primitive boolean applied to the whole set of actions for one
		// asset and date.
		dcCorporateAction.saveCorporateActions(asset, date, corporateActions, encrypted);
	}
	
	@Override
	public void saveCorporateActionsBulk(Map<Pair<Asset, LocalDate>, Set<CorporateAction>> corporateActionsMap, boolean encrypted) {
		// Bulk form keyed by an (asset, date) Pair, with one encrypted flag for every entry in the
		// map.
		dcCorporateAction.saveCorporateActionsBulk(corporateActionsMap, encrypted);

	}

	/**
	 * This will get the set of corporate actions for the given set of assets within start and end dates
	 * @param assets
	 * @param startDate
	 * @param endDate
	 * @return Set of corporate actions for the given set of assets within start and end dates
	 */
	@Override
	public Set<CorporateAction> getCorporateActions(Set<Asset> assets, LocalDate startDate, LocalDate endDate) {
		// Standard and custom corporate actions are read through two different controller methods
		// with the same asset set and date range.
		return dcCorporateAction.getCorporateActions(assets, startDate, endDate);
	}


	@Override
	public Set<CorporateAction> getCustomCorporateActions(
			Set<Asset> assets,
			LocalDate startDate,
			LocalDate endDate) {

		return dcCorporateAction.getCustomCorporateActions(assets, startDate, endDate);
	}

	/**
	 * This will delete the corporate actions for the given asset and date
	 * @param asset
	 * @param date
	 * @param sequenceNumber
	 */
	@Override
	public void deleteCorporateActions(Asset asset, LocalDate date, Integer sequenceNumber) {
		// sequenceNumber is a boxed Integer, so null can be passed through to the corporate action
		// controller.
		dcCorporateAction.deleteCorporateActions(asset, date, sequenceNumber);
	}

	@Override
	public AttributeTimeSeriesMetadata<?> getAttributeTimeSeriesMetadata(
			String metaDataKey,
			String metaDataCategory) {

		// Metadata is looked up by a key and a category, but deleteAttributeTimeSeriesMetadata
		// further down takes only a name.
		return dcAttributeTimeSeriesMetadata.getAttributeTimeSeriesMetadata(metaDataKey, metaDataCategory);
	}

	@Override
	public void saveAttributeTimeSeriesMetadata(AttributeTimeSeriesMetadata<?> entity) {
		dcAttributeTimeSeriesMetadata.saveAttributeTimeSeriesMetadata(entity);
	}

	@Override
	public Map<LocalDate, Map<String, ?>> getTaskInstanceResultAllAssetsData(
			TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate,
			String statisticName) {
		// Returns a date-keyed map of String-keyed values for one statistic across all assets.
		return dcTask.getTaskInstanceResultAllAssetsData(taskInstanceHeader, startDate, endDate, statisticName);
	}

	@Override
    public boolean classificationSchemeExists(String schemeName) {
        // Returns a primitive boolean for a scheme name.
        return dcClassificationScheme.classificationSchemeExists(schemeName);
    }	

	@Override
	public ApiSchemaVersion getSchemaVersion() {
		// The only method that uses the version controller.
		return dcVersion.getSchemaVersion();
	}
	
	@Override 
	public void createAttributeEntity(AttributeEntity attributeEntity){
		// createAttributeEntity has three forms: plain, with an AccessModel, and with an
		// AccessModel and an EncryptionType. Each forwards to its own counterpart.
		dcAttribute.createAttributeEntity(attributeEntity);
	}
	
	@Override public void createAttributeEntity(AttributeEntity attributeEntity, AccessModel accessModel, EncryptionType encryptionType){
		dcAttribute.createAttributeEntity(attributeEntity, accessModel, encryptionType);
	}
	
	@Override 
	public void createFactorRiskModelEntity(FactorRiskModelEntity frmModelEntity){
		// Creates a factor risk model entity; a form with an AccessModel appears further down.
		dcFactorRiskModel.createFactorRiskModelEntity(frmModelEntity);
	}
	
	@Override 
	public void createClassificationEntity(ClassificationEntity classificationEntity){
		// Classification entities can be created plain, with an EncryptionType, or with an
		// AccessModel.
		dcClassification.createClassificationEntity(classificationEntity);
	}
	
	@Override 
	public void createClassificationEntity(ClassificationEntity classificationEntity, EncryptionType encryptionType){
		dcClassification.createClassificationEntity(classificationEntity, encryptionType);
	}
	@Override 
	public void createPortfolioEntity(PortfolioEntity entity){
		dcPortfolio.createPortfolioEntity(entity);
	}
	
	@Override 
	public void createPortfolioEntity(PortfolioEntity entity, AccessModel accessModel){
		// Portfolio entities are created plain or with an AccessModel.
		dcPortfolio.createPortfolioEntity(entity, accessModel);
	}
	
	@Override
	public void createAttributeEntity(AttributeEntity attributeEntity, AccessModel accessSharingModel){
		dcAttribute.createAttributeEntity(attributeEntity, accessSharingModel);
	}
	
	@Override
	public void saveAttributeSet(Map<? extends Attribute<?>, AccessModel> entities){
		// Map form of saveAttributeSet, pairing each attribute with its AccessModel.
		dcAttribute.saveAttributeSet(entities);
	}
	
	@Override
	public void saveAttributeAccessModel(String attributeName, AccessModel sharingModel){
		// Access models for attributes are saved and read by attribute name through the attribute
		// controller.
		dcAttribute.saveAttributeAccessModel(attributeName, sharingModel);
	}
	
	@Override
	public AccessModel getAttributeAccessModel(String attributeName){
		return dcAttribute.getAttributeAccessModel(attributeName);
	}
	
	@Override
	public void savePortfolioAccessModel(String portfolioName, AccessModel sharingModel){
		// Portfolio access models follow the same save-and-get-by-name pattern.
		dcPortfolio.savePortfolioAccessModel(portfolioName, sharingModel);
	}
	
	@Override
	public AccessModel getPortfolioAccessModel(String portfolioName){
		return dcPortfolio.getPortfolioAccessModel(portfolioName);
	}
	
	@Override
	public SortedSet<String> getPortfoliosVisibleToUser(String userName) {
		// Visible-to-user and visible-to-group lists exist for portfolios, attributes,
		// classifications, schemes, factor risk models, strategies and tasks, each answered by
		// that domain's controller.
		return dcPortfolio.getPortfoliosVisibleToUser(userName);
	}
	
	@Override
	public SortedSet<String> getPortfoliosVisibleToGroup(String groupName) {
		return dcPortfolio.getPortfoliosVisibleToGroup(groupName);
	}
	
	@Override		
	public SortedSet<String> getPortfolioNamesByTagAndGroup(String groupName, Tag tag){
		// The group name comes first and the tag second, while getPortfolioNamesByTagAndOwner
		// takes the tag first and the owner second.
		return dcPortfolio.getPortfolioNamesByTagAndGroup(groupName, tag);
	}
	@Override		
	public Map<String, AccessModel> getAccessModelForAllPortfolios(){
		// Returns a map from portfolio name to AccessModel for every portfolio the portfolio
		// controller reports.
		return dcPortfolio.getAccessModelForAllPortfolios();
	}
	
	@Override
	public Set<String> getPortfolioNamesByTagAndOwner(Tag tag, String ownerUsername) {
		return dcPortfolio.getPortfolioNamesByTagAndOwner(tag, ownerUsername);
	}
	@Override
	public void saveUserDefaultAccessModel(User user, AccessModel defaultAccessModel){
		// A user's default access model is saved and read through the user controller, keyed by a
		// User object rather than a name.
		dcUser.saveUserDefaultAccessModel(user, defaultAccessModel);
	}
	
	@Override
	public AccessModel getUserDefaultAccessModel(User user){
		return dcUser.getUserDefaultAccessModel(user);
	}
	
	/**
	 * Reassigns oldUserName to newUser
	 * @param oldUserName
	 * @param newUser
	 */
	@Override
	public void reassignUser(String oldUserName, User newUser){
		// Takes the old user as a name string and the replacement as a User object.
		dcUser.reassignUser(oldUserName, newUser);
	}
	
	@Override
	public void deleteUser(String username){
		dcUser.deleteUser(username);
	}
	
	@Override
	public User getUser(String userName){
		// Most user reads here take a user name string; the default access model methods take a
		// User instead.
		return dcUser.getUser(userName);
	}
	
	@Override
    public NavigableSet<User> getUsersByRole(Role role){
    	// Returns a NavigableSet of users holding the given Role.
    	return dcUser.getUsersByRole(role);
    }
    
    @Override
    public NavigableSet<User> getAllUsers(){
    	return dcUser.getAllUsers();
    }
    
    @Override
    public NavigableSet<User> getActiveUsers(){
    	return dcUser.getActiveUsers();
    }
    
    /**
     * This will check if the given user exists
     * @param userName
     * @return true if the user exists
     */
    @Override
    public Boolean existsUser(String userName){
    	// The boxed Boolean is returned exactly as given; a caller that unboxes it gets a
    	// NullPointerException if the user controller returns null.
    	return dcUser.existsUser(userName);
    }
    
    @Override 
    public Multimap<User, Group> getUsersAndGroupsTheyManageByRole(Role role){
    	// Returns a Multimap from each user with the role to the groups they manage.
    	return dcUser.getUsersAndGroupsTheyManageByRole(role);
    }
    
    @Override
    public void saveClassificationSet(
    	final Map<? extends Classification, AccessModel> classifications){
    	// Map form pairing each classification with its AccessModel.
    	dcClassification.saveClassificationSet(classifications);
    }
    
    @Override
    public AccessModel getClassificationAccessModel(final String classifiactionName){
    	// The parameter name is misspelled but carries the classification name passed to the
    	// controller.
    	return dcClassification.getClassificationAccessModel(classifiactionName);
    }

    @Override
    public void saveFactorRiskModel(final FactorRiskModel model, final AccessModel accessModel){
    	// One of the seven saveFactorRiskModel overloads; this one carries an AccessModel.
    	dcFactorRiskModel.saveFactorRiskModel(model, accessModel);
    }
    
    @Override
	public void createFactorRiskModelEntity(FactorRiskModelEntity entity, AccessModel accessModel){
    	dcFactorRiskModel.createFactorRiskModelEntity(entity, accessModel);
    }

    @Override
    public void saveFactorRiskModelSet(final Map<? extends FactorRiskModel, AccessModel> models){
    	// Map form of saveFactorRiskModelSet, pairing each model with its AccessModel.
    	dcFactorRiskModel.saveFactorRiskModelSet(models);
    }
    
    @Override
	public SortedSet<String> getFactorRiskModelsVisibleToUser(String userName){
    	return dcFactorRiskModel.getFactorRiskModelsVisibleToUser(userName);
    }
    
	@Override
	public SortedSet<String> getFactorRiskModelsVisibleToGroup(String groupName){
		return dcFactorRiskModel.getFactorRiskModelsVisibleToGroup(groupName);
	}
	
    @Override    
    public SortedSet<String> getFactorRiskModelNamesByTagAndGroup(String groupName, Tag tag){
    	return dcFactorRiskModel.getFactorRiskModelNamesByTagAndGroup(groupName, tag);
    }
    
    @Override    
	public Map<String, AccessModel> getAccessModelForAllFactorRiskModels(){
    	// Returns a map from model name to AccessModel for every model.
    	return dcFactorRiskModel.getAccessModelForAllFactorRiskModels();
    }
    
    @Override    
	public SortedSet<String> getAttributesVisibleToUser(String userName){
    	return dcAttribute.getAttributesVisibleToUser(userName);
    }
    
    @Override
	public SortedSet<String> getAttributesVisibleToGroup(String groupName){
    	return dcAttribute.getAttributesVisibleToGroup(groupName);
    }
	
    @Override    
    public SortedSet<String> getAttributeNamesByTagAndGroup(String groupName, Tag tag){
    	return dcAttribute.getAttributeNamesByTagAndGroup(groupName, tag);
    }
    
    @Override    
	public SortedSet<String> getAttributeNamesByUnitTypeAndGroup(String groupName, UnitType unitType){
    	// Group name first, then UnitType; the owner form further down takes the UnitType first.
    	return dcAttribute.getAttributeNamesByUnitTypeAndGroup(groupName, unitType);
    }
    
    @Override
	public Map<String, AccessModel> getAccessModelForAllAttributes(){
		return dcAttribute.getAccessModelForAllAttributes();
	}
	
	@Override 
	public void saveFactorRiskModelAccessModel(String modelName, AccessModel accessModel){
		// Factor risk model access models are saved and read by model name.
		dcFactorRiskModel.saveFactorRiskModelAccessModel(modelName, accessModel);
	}
	@Override 
	public AccessModel getFactorRiskModelAccessModel(String modelName){
		return dcFactorRiskModel.getFactorRiskModelAccessModel(modelName);
	}
	@Override 
	public Set<String> getFactorRiskModelNamesByTagAndOwner(Tag tag, String ownerUsername){
		return dcFactorRiskModel.getFactorRiskModelNamesByTagAndOwner(tag, ownerUsername);
	}
	
	@Override	
	public AccessModel getClassificationSchemeAccessModel(String schemeName){
		// Reads the scheme's access model from the scheme controller.
		return dcClassificationScheme.getClassificationSchemeAccessModel(schemeName);
	}
	
	@Override	
	public Set<String> getAttributeNamesByTagAndOwner(Tag tag, String ownerUsername){
		return dcAttribute.getAttributeNamesByTagAndOwner(tag, ownerUsername);
	}
	
	@Override	
	public void saveClassificationSchemeSet(final Map<? extends ClassificationScheme, AccessModel> schemes){
		// Map form of saveClassificationSchemeSet pairing schemes with access models.
		dcClassificationScheme.saveClassificationSchemeSet(schemes);
	}
	
    @Override
    public void saveStressTestEvent(HistoricalStressTestingEvent stressTestEvent){
    	// Stress test events are saved, read, listed, deleted and checked for existence through
    	// one controller, keyed by event name.
    	dcStressTestEvent.saveStressTestEvent(stressTestEvent);
    }

    @Override
    public void deleteStressTestEvent(String stressTestEventName){
    	dcStressTestEvent.deleteStressTestEvent(stressTestEventName);
    }
    
    @Override
    public HistoricalStressTestingEvent getStressTestEvent(String stressTestEventName){
    	return dcStressTestEvent.getStressTestEvent(stressTestEventName);
    }

    @Override
    public NavigableSet<HistoricalStressTestingEvent> getAllStressTestEvents(){
    	return dcStressTestEvent.getAllStressTestEvents();
    }
    
    @Override	
    public Boolean existsStressTestEvent(String stressTestEventName){
    	// Boxed Boolean returned as given; unboxing a null from the controller would throw a
    	// NullPointerException.
    	return dcStressTestEvent.existsStressTestEvent(stressTestEventName);
    }
    
	@Override	
	public Boolean userCanWriteAttributeAccessModel(String name) {
		// The userCanWrite...AccessModel checks ask whether the current user may change an
		// entity's access model, as opposed to the userCanWrite checks on the entity itself
		// further down.
		return dcAttribute.userCanWriteAttributeAccessModel(name);
	}	
	
	@Override	
	public Boolean userCanWriteClassificationAccessModel(String name) {
		return dcClassification.userCanWriteClassificationAccessModel(name);
	}	
	
	@Override	
	public Boolean userCanWriteClassificationSchemeAccessModel(String name) {
		return dcClassificationScheme.userCanWriteClassificationSchemeAccessModel(name);
	}

	@Override
	public Boolean userCanWriteFactorRiskModelAccessModel(String name) {
		return dcFactorRiskModel.userCanWriteFactorRiskModelAccessModel(name);
	}

	@Override
	public Boolean userCanWritePortfolioAccessModel(String portfolioName) {
		return dcPortfolio.userCanWritePortfolioAccessModel(portfolioName);
	}

	@Override	
	public void saveClassification(Classification entity, AccessModel accessModel){
		// Saves a classification with its AccessModel in one call.
		dcClassification.saveClassification(entity, accessModel);
	}
    
	@Override	
	public void createClassificationEntity(ClassificationEntity classificatioinEntity, AccessModel accessModel){
		// Creates a classification entity with its access model in one call; the name is passed as
		// spelled in the parameter.
		dcClassification.createClassificationEntity(classificatioinEntity, accessModel);
	}

	@Override	
	public void saveClassificationAccessModel(String classificatioinEntityName, AccessModel accessModel){
		dcClassification.saveClassificationAccessModel(classificatioinEntityName, accessModel);
	}
	
	@Override	
	public SortedSet<String> getClassificationsVisibleToUser(String userName){
		return dcClassification.getClassificationsVisibleToUser(userName);
	}
	
	@Override
	public SortedSet<String> getClassificationsVisibleToGroup(String groupName){
		return dcClassification.getClassificationsVisibleToGroup(groupName);
	}

	@Override
	public SortedSet<String> getClassificationNamesByTagAndGroup(String groupName, Tag tag){
		return dcClassification.getClassificationNamesByTagAndGroup(groupName, tag);
	}

	@Override
	public Map<String, AccessModel> getAccessModelForAllClassifications(){
		// Returns a map from classification name to AccessModel.
		return dcClassification.getAccessModelForAllClassifications();
	}
	
	@Override
	public Set<String> getClassificationNamesByTagAndOwner(Tag tag, String ownerUsername){
		return dcClassification.getClassificationNamesByTagAndOwner(tag, ownerUsername);
	}
	
	@Override
	public void saveClassificationScheme(ClassificationScheme classificationScheme, AccessModel accessModel){
		// Saves a scheme together with its AccessModel.
		dcClassificationScheme.saveClassificationScheme(classificationScheme, accessModel);
	}

	@Override
	public void createClassificationSchemeEntity(ClassificationSchemeEntity classificationSchemeEntity, AccessModel accessModel){
		dcClassificationScheme.createClassificationSchemeEntity(classificationSchemeEntity, accessModel);
	}

	@Override
	public void saveClassificationSchemeAccessModel(final String schemeName, final AccessModel accessModel){
		dcClassificationScheme.saveClassificationSchemeAccessModel(schemeName, accessModel);
	}

	@Override
	public SortedSet<String> getClassificationSchemesVisibleToUser(final String userName){
		return dcClassificationScheme.getClassificationSchemesVisibleToUser(userName);
	}
	
	@Override
	public SortedSet<String> getClassificationSchemesVisibleToGroup(final String groupName){
		return dcClassificationScheme.getClassificationSchemesVisibleToGroup(groupName);
	}
	
	@Override	
	public SortedSet<String> getClassificationSchemeNamesByTagAndGroup(String groupName, Tag tag){
		return dcClassificationScheme.getClassificationSchemeNamesByTagAndGroup(groupName, tag);
	}
	
	@Override	
	public Map<String, AccessModel> getAccessModelForAllClassificationSchemes(){
		// Returns a map from scheme name to AccessModel.
		return 	dcClassificationScheme.getAccessModelForAllClassificationSchemes();
	}

	@Override	
	public Set<String> getClassificationSchemeNamesByTagAndOwner(Tag tag, String ownerUsername) {
		return dcClassificationScheme.getClassificationSchemeNamesByTagAndOwner(tag, ownerUsername);
	}

	@Override
	public void createUser(User user, String password) {
		// The password is a plain String passed to the user controller; this class neither
		// inspects nor keeps it.
		dcUser.createUser(user, password);
	}
	
	@Override
	public void updateUser(User user) {
		dcUser.updateUser(user);
	}
	
	@Override
	public void updatePassword(String userName, String oldPassword, String newPassword) {
		// Old and new passwords go through as given, so any check of the old password happens in
		// the user controller.
		dcUser.updatePassword(userName, oldPassword, newPassword);
	}
	
	@Override	
	public void saveTask(Task task, AccessModel model) {
		// Task access models are keyed by task name and ITaskType together, since a name alone
		// need not identify one task.
		dcTask.saveTask(task, model);
	}
	
	@Override	
	public void saveTaskSet(final Map<? extends Task, AccessModel> tasks) {
		dcTask.saveTaskSet(tasks);
	}

	@Override	
	public void saveTaskAccessModel(String taskName, ITaskType type, AccessModel taskAccessModel) {
		dcTask.saveTaskAccessModel(taskName, type, taskAccessModel);
	}

	@Override	
	public AccessModel getTaskAccessModel(String taskName, ITaskType type) {
		return dcTask.getTaskAccessModel(taskName, type);
	}

	@Override	
	public SortedSet<Task> getTasksVisibleToUser(String name) {
		return dcTask.getTasksVisibleToUser(name);
	}

	@Override	
	public SortedSet<Task> getTasksVisibleToGroup(String groupName) {
	    return dcTask.getTasksVisibleToGroup(groupName);
	}
	
	@Override	
	public Map<Task, AccessModel> getAccessModelForAllTasks() {
		// Unlike the other getAccessModelForAll methods, this map is keyed by Task objects rather
		// than names.
		return dcTask.getAccessModelForAllTasks();
	}
	
	@Override	
	public Set<Task> getTasksByTypeAndOwner(ITaskType type, String ownerUsername) {
		return dcTask.getTasksByTypeAndOwner(type, ownerUsername);
	}
	
	@Override	
	public Set<Task> getTasksHeadersByTypeAndOwner(ITaskType type, String ownerUsername) {
		// Header form of getTasksByTypeAndOwner, with the same arguments.
		return dcTask.getTasksHeadersByTypeAndOwner(type, ownerUsername);		
	}

	@Override	
	public Set<Task> getTasksByTypeAndGroup(String groupName, ITaskType type) {
		// Group name first, then type, opposite to the type-then-owner order of the owner lookups.
		return dcTask.getTasksByTypeAndGroup(groupName, type);
	}

	@Override		
	public Boolean userCanWriteTaskAccessModel(String taskName, ITaskType type) {	
		// Task permission checks need both name and type.
		return dcTask.userCanWriteTaskAccessModel(taskName, type);
	}

	@Override
	public Boolean userCanWriteAttribute(String name) {
		// Write permission on the entity itself, for attributes, portfolios, classifications,
		// tasks, factor risk models, schemes and strategies.
		return dcAttribute.userCanWriteAttribute(name);
	}

	@Override
	public Boolean userCanWritePortfolio(String name) {
		return dcPortfolio.userCanWritePortfolio(name);
	}

	@Override
	public Boolean userCanWriteClassification(String name) {
		return dcClassification.userCanWriteClassification(name);
	}

	@Override
	public Boolean userCanWriteTask(String name, ITaskType type) {
		return dcTask.userCanWriteTask(name, type);
	}

	@Override
	public Boolean userCanWriteFactorRiskModel(String name) {
		return dcFactorRiskModel.userCanWriteFactorRiskModel(name);
	}
	
    @Override
    public boolean attributeExists(String name) {
        // attributeExists returns a primitive boolean, while classificationExists and
        // factorRiskModelExists return boxed Booleans; callers unboxing those can get a
        // NullPointerException if the controller returns null.
        return dcAttribute.attributeExists(name);
    }

	@Override
	public Boolean classificationExists(String name) {
		return dcClassification.classificationExists(name);
	}
	
	@Override
	public Boolean factorRiskModelExists(String factorRiskModelName) {
		return dcFactorRiskModel.factorRiskModelExists(factorRiskModelName);
	}
	
	@Override
    public Boolean userCanWriteClassificationScheme(String name) {
        return dcClassificationScheme.userCanWriteClassificationScheme(name);
    }   
	
	@Override
    public Set<String> getAttributeNamesByUnitTypeAndOwner(UnitType unitType, String ownerUsername) {
        return dcAttribute.getAttributeNamesByUnitTypeAndOwner(unitType, ownerUsername);
    }
	
	@Override
    public boolean userCanReadAttribute(String attributeName){
        // The read checks mix primitive and boxed results: attributes and schemes return boolean,
        // while classifications, factor risk models, portfolios and tasks return Boolean.
        return dcAttribute.userCanReadAttribute(attributeName);
    }
	
	@Override	
    public Boolean userCanReadClassification(String classif) {
        return dcClassification.userCanReadClassification(classif);
    }
		
    @Override
    public boolean userCanReadScheme(String schemeName) {
        return dcClassificationScheme.userCanReadScheme(schemeName);
    }
    
    @Override
    public Boolean userCanReadFactorRiskModel(String modelName){
        return dcFactorRiskModel.userCanReadFactorRiskModel(modelName);
    }

    @Override
    public Boolean userCanReadPortfolio(String name){
        return dcPortfolio.userCanReadPortfolio(name);
    }
    
    @Override
    public Boolean userCanReadTask(String taskName, ITaskType type){
        return dcTask.userCanReadTask(taskName, type);
    }

    @Override
    public SortedSet<LocalDate> getAttributeDateRange(String attrName, LocalDate startDate, LocalDate endDate) {
    	// Each domain has a DateRange read alongside its Dates read; they are separate controller
    	// methods.
    	return dcAttribute.getAttributeDateRange(attrName, startDate, endDate);
    }
    
    @Override
    public SortedSet<LocalDate> getClassificationDateRange(String clsName, LocalDate startDate, LocalDate endDate) {
    	return dcClassification.getClassificationDateRange(clsName, startDate, endDate);
    }
    
    @Override
    public SortedSet<LocalDate> getClassificationSchemeDateRange(String scheme, LocalDate startDate, LocalDate endDate) {
    	// Scheme date range by scheme name and start/end dates.
    	return dcClassificationScheme.getClassificationSchemeDateRange(scheme, startDate, endDate);
    }
        
    @Override
    public SortedSet<LocalDate> getCurrencyAttributeDateRange(String attrName, LocalDate startDate, LocalDate endDate) {
    	return dcCurrencyAttribute.getCurrencyAttributeDateRange(attrName, startDate, endDate);
    }
    
    @Override
    public SortedSet<LocalDate> getFactorRiskModelDateRange(String factorRiskModelName, LocalDate startDate, LocalDate endDate) {
    	return dcFactorRiskModel.getFactorRiskModelDateRange(factorRiskModelName, startDate, endDate);
    }
    
    @Override
    public SortedSet<LocalDate> getPortfolioDateRange(String portfolioName, LocalDate startDate, LocalDate endDate) {
    	// Portfolio date range by name and start/end dates.
    	return dcPortfolio.getPortfolioDateRange(portfolioName, startDate, endDate);
    }

	@Override
	public ClassificationEntity getClassificationEntity(final String name) {
		// Entity getters return the named entity object from the domain controller; for example,
		// classification entities come from the classification controller and scheme entities from
		// the scheme controller.
		return dcClassification.getClassificationEntity(name);
	}
	
	@Override
	public ClassificationSchemeEntity getClassificationSchemeEntity(final String name) {
		return dcClassificationScheme.getClassificationSchemeEntity(name);
	}
	
	@Override
	public void createClassificationSchemeEntity(final ClassificationSchemeEntity entity) {
		dcClassificationScheme.createClassificationSchemeEntity(entity);
	}

	@Override
	public FactorRiskModelEntity getFactorRiskModelEntity(final String name) {
		// Returns the FactorRiskModelEntity for a name.
		return dcFactorRiskModel.getFactorRiskModelEntity(name);
	}

	@Override
	public SortedSet<LocalDate> getFactorAttributeDateRange(final String name, final LocalDate startDate, final LocalDate endDate){
		return dcFactorAttribute.getFactorAttributeDateRange(name, startDate, endDate);
	}
	
	@Override
	public AttributeEntity getFactorAttributeEntity(final String factorAttributeName){
		// Factor attributes use the generic AttributeEntity type for their entities, as do country
		// and currency attributes.
		return dcFactorAttribute.getFactorAttributeEntity(factorAttributeName);
	}
	
	@Override
	public void createFactorAttributeEntity(final AttributeEntity attributeEntity){
		dcFactorAttribute.createFactorAttributeEntity(attributeEntity);
	}
	
	@Override
	public Set<AttributeEntity> getFactorAttributeEntities() {
		// Factor attribute entities can be fetched all at once, by tag, by names, or by tag and
		// names.
		return dcFactorAttribute.getFactorAttributeEntities();
	}
	
	@Override
	public Set<AttributeEntity> getFactorAttributeEntities(Tag tag) {
		return dcFactorAttribute.getFactorAttributeEntities(tag);
	}

	@Override
	public Set<AttributeEntity> getAttributeEntities(final Tag tag) {
		// Attribute entities can be filtered by tag, by names, or by both.
		return dcAttribute.getAttributeEntities(tag);
	}

	@Override
	public Set<AttributeEntity> getAttributeEntities(final Set<String> names) {
		return dcAttribute.getAttributeEntities(names);
	}
	
	@Override
	public Set<AttributeEntity> getAttributeEntities(final Tag tag, final Set<String> names) {
		return dcAttribute.getAttributeEntities(tag, names);
	}

	@Override
	public Set<AttributeEntity> getFactorAttributeEntities(final Set<String> names) {
		return dcFactorAttribute.getFactorAttributeEntities(names);
	}	
	
	@Override
	public Set<AttributeEntity> getFactorAttributeEntities(final Tag tag, final Set<String> names) {
		return dcFactorAttribute.getFactorAttributeEntities(tag, names);
	}	
	
	@Override
	public Set<FactorRiskModelEntity> getActiveFactorRiskModelEntities(LocalDate startDate, LocalDate endDate, Tag tag) {
		// The tag is the last parameter here, after the date range.
		return dcFactorRiskModel.getActiveFactorRiskModelEntities(startDate, endDate, tag);
	}

	@Override
	public Set<FactorRiskModelEntity> getFactorRiskModelEntities(final Tag tag, final Set<String> frmNames) {
		// Returns the model entities matching the tag and the given model names.
		return dcFactorRiskModel.getFactorRiskModelEntities(tag, frmNames);
	}

	@Override
	public Set<ClassificationEntity> getClassificationEntities(final Tag tag, final Set<String> names) {
		return dcClassification.getClassificationEntities(tag, names);
	}

	@Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities() {
		// Scheme entities come in four forms: all, by names, by tag, and by tag and names.
		return dcClassificationScheme.getClassificationSchemeEntities();
	}

	@Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Set<String> names) {
		return dcClassificationScheme.getClassificationSchemeEntities(names);
	}

	@Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(final Tag tag) {
		return dcClassificationScheme.getClassificationSchemeEntities(tag);
	}

	@Override
	public Set<ClassificationSchemeEntity> getClassificationSchemeEntities(Tag tag, final Set<String> names) {
		return dcClassificationScheme.getClassificationSchemeEntities(tag, names);
	}
	
	@Override
	public Set<ClassificationEntity> getActiveClassificationEntities(Tag tag, LocalDate startDate, LocalDate endDate) {
		// Tag first, then date range.
		return dcClassification.getActiveClassificationEntities(tag, startDate, endDate);
	}

	@Override
	public Set<AttributeEntity> getCurrencyAttributeEntities() {
		// Currency attribute entities follow the same four filter forms as schemes.
		return dcCurrencyAttribute.getCurrencyAttributeEntities();
	}

	@Override
	public Set<AttributeEntity> getCurrencyAttributeEntities(Set<String> names) {
		return dcCurrencyAttribute.getCurrencyAttributeEntities(names);
	}

	@Override
	public Set<AttributeEntity> getCurrencyAttributeEntities(final Tag tag) {
		return dcCurrencyAttribute.getCurrencyAttributeEntities(tag);
	}

	@Override
	public Set<AttributeEntity> getCurrencyAttributeEntities(
			final Tag tag, final Set<String> names) {
		return dcCurrencyAttribute.getCurrencyAttributeEntities(tag, names);
	}
	
	@Override
	public AttributeEntity getCurrencyAttributeEntity(String name) {
		return dcCurrencyAttribute.getCurrencyAttributeEntity(name);
	}

	@Override	
	public void createCurrencyAttributeEntity(AttributeEntity attributeEntity){
		dcCurrencyAttribute.createCurrencyAttributeEntity(attributeEntity);
	}
	
	
	@Override
	public void updateAttributeEntity(final AttributeEntity attributeEntity){
		// Update routes for entities exist for attributes, schemes, currency attributes, factor
		// attributes, classifications, factor risk models and portfolios.
		dcAttribute.updateAttributeEntity(attributeEntity);
	}
		
	@Override	
	public void updateClassificationSchemeEntity(final ClassificationSchemeEntity entity){
		dcClassificationScheme.updateClassificationSchemeEntity(entity);
	}
	
	@Override
	public void updateCurrencyAttributeEntity(final AttributeEntity entity){
		dcCurrencyAttribute.updateCurrencyAttributeEntity(entity);
	}
	
	@Override
	public void updateFactorAttributeEntity(AttributeEntity entity) {
		dcFactorAttribute.updateFactorAttributeEntity(entity);
	}

	@Override
	public void updateClassificationEntity(final ClassificationEntity entity) {
		dcClassification.updateClassificationEntity(entity);
	}

	@Override
	public void updateFactorRiskModelEntity(FactorRiskModelEntity model) {
		dcFactorRiskModel.updateFactorRiskModelEntity(model);
	}

	@Override
	public Pair<String, LocalDate> getAttributeAlias(String attName, LocalDate date) {
		// Returns the alias as a Pair of attribute name and date for the given name and date.
		return dcAttribute.getAttributeAlias(attName, date);
	}

	@Override
	public void saveAttributeAlias(String attName, LocalDate startDate, String aliasAttName, LocalDate aliasDate) {
		// Saves an alias mapping an attribute and start date to another attribute name and date.
		dcAttribute.saveAttributeAlias(attName, startDate, aliasAttName, aliasDate);
		
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel entity) {
		// Plain form of saveFactorRiskModel, one of seven overloads.
		dcFactorRiskModel.saveFactorRiskModel(entity);
	}

	@Override
	public void saveFactorRiskModelSet(Set<? extends FactorRiskModel> entities) {
		dcFactorRiskModel.saveFactorRiskModelSet(entities);
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel entity, Set<Attribute<?>> frmAttributes) {
		dcFactorRiskModel.saveFactorRiskModel(entity, frmAttributes);
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel entity, Set<Attribute<?>> frmAttributes, Set<String> sparseAttributesNames) {
		// Form with model attributes and sparse attribute names, but no encryption.
		dcFactorRiskModel.saveFactorRiskModel(entity, frmAttributes, sparseAttributesNames);
	}

	@Override
	public SortedSet<String> getActiveCountryAttributeNames(LocalDate startDate, LocalDate endDate) {
		// Active country attribute names by date range; unlike the attribute variants, these dates
		// are not annotated @Nullable.
		return dcCountryAttribute.getActiveCountryAttributeNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getActiveCountryAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
		return dcCountryAttribute.getActiveCountryAttributeNamesForTag(tag, startDate, endDate);
	}

	@Override
	public void saveGroup(Group group) {
		// Groups are saved as Group objects but deleted and looked up by group name.
		dcGroup.saveGroup(group);
	}

	@Override
	public void deleteGroup(String groupName) {
		dcGroup.deleteGroup(groupName);
	}

	@Override
	public void addUserToGroup(String username, String groupName) {
		// Membership changes pass the user name first, then the group name.
		dcGroup.addUserToGroup(username, groupName);
	}

	@Override
	public void removeUserFromGroup(String username, String groupName) {
		dcGroup.removeUserFromGroup(username, groupName);
	}

	@Override
	public Group getGroup(String groupName) {
		return dcGroup.getGroup(groupName);
	}

	@Override
	public NavigableSet<Group> getAllGroups() {
		// Returns every group as a NavigableSet.
		return dcGroup.getAllGroups();
	}

	@Override
	public NavigableSet<Group> getGroupsUserBelongsTo(String username) {
		// Groups a user belongs to, looked up by user name.
		return dcGroup.getGroupsUserBelongsTo(username);
	}

	@Override
	public NavigableSet<String> getUsersInGroup(String groupName) {
		return dcGroup.getUsersInGroup(groupName);
	}

	@Override
	public void removeGroupManager(String groupName) {
		// Removes the manager from a group, by group name only; making a manager takes user and
		// group.
		dcGroup.removeGroupManager(groupName);
	}

	@Override
	public void makeGroupManager(String username, String groupName) {
		dcGroup.makeGroupManager(username, groupName);
	}

	@Override
	public void saveEvents(List<Event<?>> events) {
		// Events are saved as a list or singly.
		dcEvent.saveEvents(events);
	}

	@Override
	public void saveEvent(Event<?> event) {
		dcEvent.saveEvent(event);
	}
	
	@Override
	public void deleteEventsForTaskInstance(TaskInstance taskInstance) {
		// Deletes events tied to a single task instance.
		dcEvent.deleteEventsForTaskInstance(taskInstance);	
	}
	
	@Override
	public void deleteAllEvents() {
		dcEvent.deleteAllEvents();
	}
	
	@Override
	public void deletePriorEventsForTaskTypeAndDate(String taskType, LocalDate date) {
		// Task type is a String here, while the ByOwner variant further down takes an ITaskType.
		dcEvent.deletePriorEventsForTaskTypeAndDate(taskType, date);
	}

	@Override
	public List<Event<?>> getTaskInstanceEvents(String taskName, String lifecycleId, Integer pageSize, Integer pageNumber, List<EventPriority> priorityFilters, List<EventType> typeFilters) {
		// pageSize and pageNumber are boxed Integers passed as given, and the priority and type
		// filter lists go through as the same references. How null or empty filters are treated is
		// decided by the event controller.
		return dcEvent.getTaskInstanceEvents(taskName, lifecycleId, pageSize, pageNumber, priorityFilters, typeFilters);
	}

	@Override
	public List<Event<?>> getTaskInstanceEvents(String taskName, String lifecycleId, Integer pageSize, Integer pageNumber, List<EventPriority> priorityFilters, List<EventType> typeFilters, TaskType taskType) {
		return dcEvent.getTaskInstanceEvents(taskName, lifecycleId, pageSize, pageNumber, priorityFilters, typeFilters, taskType);
	}

	@Override
	public List<Event<?>> getTaskInstanceEvents(String taskName, DateTime startTime, Integer pageSize, Integer pageNumber, List<EventPriority> priorityFilters, List<EventType> typeFilters) {
		// Same paging and filters, but the instance is identified by start time instead of
		// lifecycle id; both overloads also have a TaskType form.
		return dcEvent.getTaskInstanceEvents(taskName, startTime, pageSize, pageNumber, priorityFilters, typeFilters);
	}

	@Override
	public List<Event<?>> getTaskInstanceEvents(String taskName, DateTime startTime, Integer pageSize, Integer pageNumber, List<EventPriority> priorityFilters, List<EventType> typeFilters, TaskType taskType) {
		return dcEvent.getTaskInstanceEvents(taskName, startTime, pageSize, pageNumber, priorityFilters, typeFilters, taskType);
	}

	@Override
	public void savePortfolioSet(String portfolioName, Set<? extends AbstractPortfolio> entities) {
		// Third savePortfolioSet form, with a portfolio name passed beside the set.
		dcPortfolio.savePortfolioSet(portfolioName, entities);
	}

	@Override
	public void createPortfolioForDate(AbstractPortfolio entity, LocalDate date) {
		// Creates a portfolio for a given date.
		dcPortfolio.createPortfolioForDate(entity, date);
	}

	@Override
	public void deletePortfolioDefaults(String portfolioName) {
		dcPortfolio.deletePortfolioDefaults(portfolioName);
	}

	@Override
	public Map<LocalDate, Double> getPortfolioUserReturns(String portfolioName) {
		// User-supplied returns are kept as a date-keyed map of Double per portfolio, with put,
		// get and delete routed to the portfolio controller.
		return dcPortfolio.getPortfolioUserReturns(portfolioName);
	}

	@Override
	public void putPortfolioUserReturns(String portfolioName, Map<LocalDate, Double> userReturns) {
		dcPortfolio.putPortfolioUserReturns(portfolioName, userReturns);
	}

	@Override
	public void deletePortfolioUserReturns(String portfolioName) {
		dcPortfolio.deletePortfolioUserReturns(portfolioName);
	}
	
	@Override
	public void deleteAttributeTimeSeriesMetadata(String name) {
		// Deletes by a single name, though metadata is read by key and category.
		dcAttributeTimeSeriesMetadata.deleteAttributeTimeSeriesMetadata(name);
	}

	@Override
	public void saveClassificationBuilderInput(ClassificationBuilderInput input) {
		// Classification builder input is saved through the classification controller, like the
		// bucketized and combined inputs.
		dcClassification.saveClassificationBuilderInput(input);
	}

	@Override
	public void saveTradingDatesForModel(String modelName, List<LocalDate> tradingDates) {
		// Trading dates are given as a List, so order and duplicates reach the calendar controller
		// exactly as the caller built them; reads come back as a SortedSet.
		dcTradingCalendar.saveTradingDatesForModel(modelName, tradingDates);
	}

	@Override
	public SortedSet<LocalDate> getTradingDatesForModel(String modelName, LocalDate startDate, LocalDate endDate) {
		return dcTradingCalendar.getTradingDatesForModel(modelName, startDate, endDate);
	}

	@Override
	public SortedSet<String> getModelFamilyNames() {
		return dcTradingCalendar.getModelFamilyNames();
	}

	@Override
	public void deleteTaskRunInfo(
			String taskName,
			ITaskType taskType) {

		// Run info is keyed by task name and ITaskType for delete, save and get.
		dcTask.deleteTaskRunInfo(taskName, taskType);	
	}

	@Override
	public void saveTaskRunInfo(
			String taskName,
			ITaskType type,
			TaskRunInfo taskRunInfo) {

		dcTask.saveTaskRunInfo(taskName, type, taskRunInfo);		
	}

	@Override
	public TaskRunInfo getTaskRunInfo(
			String taskName,
			ITaskType type) {

		return dcTask.getTaskRunInfo(taskName, type);
	}

	@Override
	public Set<Task> getScheduledTasks() {
		// Returns the tasks the task controller reports as scheduled.
		return dcTask.getScheduledTasks();
	}

	@Override
	public void saveStrategy(Strategy strategy) {
		// Strategies are saved singly or as a set, and deleted by name or by a set of names.
		dcStrategy.saveStrategy(strategy);
	}

	@Override
	public void saveStrategySet(Set<Strategy> strategySet) {
		dcStrategy.saveStrategySet(strategySet);
	}

	@Override
	public void deleteStrategy(String strategyName) {
		dcStrategy.deleteStrategy(strategyName);
	}

	@Override
	public void deleteStrategySet(Set<String> strategyNames) {
		dcStrategy.deleteStrategySet(strategyNames);
	}

	@Override
	public Strategy getStrategy(String strategyName) {
		return dcStrategy.getStrategy(strategyName);
	}
	
	@Override
	public SortedSet<Strategy> getAllStrategies() {
		// Returns every strategy as a sorted set.
		return dcStrategy.getAllStrategies();
	}

	@Override
	public Boolean userCanWriteStrategy(String strategyName) {
		// Strategy permission checks return boxed Booleans, which throw a NullPointerException if
		// a caller unboxes a null.
		return dcStrategy.userCanWriteStrategy(strategyName);
	}

	@Override
	public Boolean userCanReadStrategy(String strategyName) {
		return dcStrategy.userCanReadStrategy(strategyName);
	}

	@Override
	public StrategyOptions getStrategyOptions(String strategyName) {
		// Options and local universe are stored per strategy name, each with its own get and save
		// pair.
		return dcStrategy.getStrategyOptions(strategyName);
	}

	@Override
	public void saveStrategyOptions(String strategyName, StrategyOptions strategyOptions) {
		dcStrategy.saveStrategyOptions(strategyName, strategyOptions);	
	}

	@Override
	public LocalUniverse getStrategyLocalUniverse(String strategyName) {
		return dcStrategy.getStrategyLocalUniverse(strategyName);
	}

	@Override
	public void saveStrategyLocalUniverse(String strategyName, LocalUniverse strategyLocalUniverse) {
		dcStrategy.saveStrategyLocalUniverse(strategyName, strategyLocalUniverse);	
	}
	
	@Override	
	public SortedSet<String> getStrategiesVisibleToUser(String userName) {
		// Strategies visible to a user or to a group, by name.
		return dcStrategy.getStrategiesVisibleToUser(userName);
	}

	@Override
	public SortedSet<String> getStrategiesVisibleToGroup(String groupName) {
		return dcStrategy.getStrategiesVisibleToGroup(groupName);
	}
	@Override
	public void saveStrategyAccessModel(String strategyName, AccessModel accessModel) {
		// Strategy access models are saved and read by strategy name.
		dcStrategy.saveStrategyAccessModel(strategyName, accessModel);
	}

	@Override
	public AccessModel getStrategyAccessModel(String strategyName) {
		return dcStrategy.getStrategyAccessModel(strategyName);
	}

	@Override
	public Boolean userCanWriteStrategyAccessModel(String strategyName) {
		return dcStrategy.userCanWriteStrategyAccessModel(strategyName);
	}

	@Override
	public Boolean strategyExists(String strategyName) {
		// Boxed Boolean returned as given.
		return dcStrategy.strategyExists(strategyName);
	}
	
	@Override
	public SortedSet<Objective> getObjectives(String strategyName) {
		// Objectives, objective terms, and the term values placed in an objective are three
		// separate collections per strategy, each with its own get, save and delete routes.
		return dcStrategy.getObjectives(strategyName);
	}
	
	@Override
	public SortedSet<ObjectiveTerm> getObjectiveTerms(String strategyName) {
		return dcStrategy.getObjectiveTerms(strategyName);
	}
	
	@Override
	public SortedSet<ObjectiveTermValue> getObjectiveTermsInObjective(String strategyName, String objectiveName) {
		return dcStrategy.getObjectiveTermsInObjective(strategyName, objectiveName);
	}
	
	@Override
	public Objective getObjective(String strategyName, String objectiveName) {
		return dcStrategy.getObjective(strategyName, objectiveName);
	}
	
	@Override
	public ObjectiveTerm getObjectiveTerm(String strategyName, String objectiveTermName) {
		// Single objective term by strategy and term name.
		return dcStrategy.getObjectiveTerm(strategyName, objectiveTermName);
	}	
	@Override
	public ObjectiveTermValue getObjectiveTermInObjective(String strategyName, String objectiveName, String objectiveTermName) {
		// Looks up one term value inside one objective, so all three names are needed.
		return dcStrategy.getObjectiveTermInObjective(strategyName, objectiveName, objectiveTermName);
	}
	
	@Override
	public void saveObjectives(String strategyName, SortedSet<Objective> objectives) {
		// Objective and term saves take SortedSets, so duplicates by the set's ordering are
		// already collapsed before the call reaches the strategy controller.
		dcStrategy.saveObjectives(strategyName, objectives);
	}
	
	@Override
	public void saveObjectiveTerms(String strategyName, SortedSet<ObjectiveTerm> objectiveTerms) {
		dcStrategy.saveObjectiveTerms(strategyName, objectiveTerms);
	}
	
	@Override
	public void saveObjectiveTermsToObjective(String strategyName, String objectiveName, SortedSet<ObjectiveTermValue> objectiveTerms) {
		// Saves term values into a named objective.
		dcStrategy.saveObjectiveTermsToObjective(strategyName, objectiveName, objectiveTerms);
	}
	
	@Override
	public void deleteObjective(String strategyName, String objectiveName) {
		// Deleting an objective, a term, or a term from an objective are distinct routes.
		dcStrategy.deleteObjective(strategyName, objectiveName);
	}
	
	@Override
	public void deleteObjectiveTerm(String strategyName, String objectiveTermName) {
		dcStrategy.deleteObjectiveTerm(strategyName, objectiveTermName);
	}
	
	@Override
	public void deleteObjectiveTermFromObjective(String strategyName, String objectiveName, String objectiveTermName) {
		dcStrategy.deleteObjectiveTermFromObjective(strategyName, objectiveName, objectiveTermName);
	}
	
	@Override
	public void deleteObjectives(String strategyName) {
		// Deletes every objective of the strategy; the term and constraint collections have their
		// own delete-all routes.
		dcStrategy.deleteObjectives(strategyName);
	}
	
	@Override
	public void deleteObjectiveTerms(String strategyName) {
		dcStrategy.deleteObjectiveTerms(strategyName);
	}
	
	@Override
	public void deleteObjectiveTermsFromObjective(String strategyName, String objectiveName) {
		dcStrategy.deleteObjectiveTermsFromObjective(strategyName, objectiveName);
	}
	
	@Override
	public Constraint getConstraint(String strategyName, String constraintName) {
		// Constraints follow the same get, save and delete pattern as objectives, keyed by
		// strategy name.
		return dcStrategy.getConstraint(strategyName, constraintName);
	}
	
	@Override	
	public SortedSet<Constraint> getConstraints(String strategyName) {
		return dcStrategy.getConstraints(strategyName);
	}
	
	@Override
	public void saveConstraints(String strategyName, SortedSet<Constraint> constraints) {
		// Constraints are saved as a SortedSet.
		dcStrategy.saveConstraints(strategyName, constraints);
	}
	
	@Override
	public void deleteConstraint(String strategyName, String constraintName) {
		dcStrategy.deleteConstraint(strategyName, constraintName);
	}
	
	@Override
	public void deleteConstraints(String strategyName) {
		dcStrategy.deleteConstraints(strategyName);
	}
	
	@Override	
	public AuthorizedEntity<AttributeEntity> getAttributeAuthorizedEntity(String name) {
		// Authorized-entity reads wrap each entity in an AuthorizedEntity. The attribute forms
		// cover a single name, all entities, a tag, a set of names, or tag and names.
		return dcAttribute.getAttributeAuthorizedEntity(name);
	}

	
	@Override	
	public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities() {
		return dcAttribute.getAttributeAuthorizedEntities();
	}


	@Override	
	public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag) {
		return dcAttribute.getAttributeAuthorizedEntities(tag);
	}

	
	@Override	
	public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Set<String> names) {
		return dcAttribute.getAttributeAuthorizedEntities(names);
	}


	@Override	
	public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag, Set<String> names) {
		return dcAttribute.getAttributeAuthorizedEntities(tag, names);
	}


	@Override	
	public AuthorizedEntity<ClassificationEntity> getClassificationAuthorizedEntity(String name) {
		// Classifications offer only the single-name form and the tag-and-names form.
		return dcClassification.getClassificationAuthorizedEntity(name);
	}


	@Override	
	public Set<AuthorizedEntity<ClassificationEntity>> getClassificationAuthorizedEntities(Tag tag, Set<String> names) {
		return dcClassification.getClassificationAuthorizedEntities(tag, names);
	}


	@Override	
	public AuthorizedEntity<ClassificationSchemeEntity> getClassificationSchemeAuthorizedEntity(String name) {
		// Schemes offer the same five authorized-entity forms as attributes.
		return dcClassificationScheme.getClassificationSchemeAuthorizedEntity(name);
	}


	@Override	
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities() {
		return dcClassificationScheme.getClassificationSchemeAuthorizedEntities();
	}


	@Override
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Set<String> names) {
		return dcClassificationScheme.getClassificationSchemeAuthorizedEntities(names);
	}


	@Override	
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag) {
		return dcClassificationScheme.getClassificationSchemeAuthorizedEntities(tag);
	}


	@Override	
	public Set<AuthorizedEntity<ClassificationSchemeEntity>> getClassificationSchemeAuthorizedEntities(Tag tag, Set<String> names) {
		return dcClassificationScheme.getClassificationSchemeAuthorizedEntities(tag, names);
	}


	@Override	
	public AuthorizedEntity<FactorRiskModelEntity> getFactorRiskModelAuthorizedEntity(String name) {
		// Factor risk models offer a single-name form and a tag-and-names form.
		return dcFactorRiskModel.getFactorRiskModelAuthorizedEntity(name);
	}


	@Override	
	public Set<AuthorizedEntity<FactorRiskModelEntity>> getFactorRiskModelAuthorizedEntities(Tag tag, Set<String> frmNames) {
		return dcFactorRiskModel.getFactorRiskModelAuthorizedEntities(tag, frmNames);
	}


	@Override	
	public AuthorizedEntity<PortfolioEntity> getPortfolioAuthorizedEntity(String name) {
		// Portfolios offer a single-name form and an all-entities form.
		return dcPortfolio.getPortfolioAuthorizedEntity(name);
	}


	@Override	
	public Set<AuthorizedEntity<PortfolioEntity>> getPortfolioAuthorizedEntities() {
		return dcPortfolio.getPortfolioAuthorizedEntities();
	}
	@Override
	public void renameStrategy(Strategy strategy, String newStgName){
		// Unlike renameAccount and renamePortfolio, this takes the Strategy object and the new
		// name, not two name strings.
		dcStrategy.renameStrategy(strategy, newStgName);
	}
	
	@Override
	public SortedSet<String> getStrategyNames(){
		// Lists strategy names; the three methods below list the constraint, objective and term
		// names inside one strategy.
		return dcStrategy.getStrategyNames();
	}
	
	@Override
	public SortedSet<String> getConstraintNamesInStrategy(String name){
		return dcStrategy.getConstraintNamesInStrategy(name);
	}
	@Override
	public SortedSet<String> getObjectiveNamesInStrategy(String name){
		return dcStrategy.getObjectiveNamesInStrategy(name);
	}
	
	@Override
	public SortedSet<String> getObjectiveTermNamesInStrategy(String name){
		return dcStrategy.getObjectiveTermNamesInStrategy(name);
	}
	@Override
	public Set<SpecificCovariance> getSpecificCovariances(String frmName, LocalDate date, Set<Asset> assets) {
		// Specific covariances are read for a set of assets and saved as a set, keyed by model
		// name and date.
		return dcFactorRiskModel.getSpecificCovariances(frmName, date, assets);
	}

	@Override
	public void saveSpecificCovariances(String frmName, LocalDate date, Set<SpecificCovariance> covarianceSet) {
		dcFactorRiskModel.saveSpecificCovariances(frmName, date, covarianceSet);
	}

	@Override
	public FactorCovariances getFactorCovariances(String frmName, LocalDate date) {
		// Factor covariances are read as one FactorCovariances object per model and date.
		return dcFactorRiskModel.getFactorCovariances(frmName, date);
	}

	@Override
	public void saveFactorCovariances(String frmName, LocalDate modelDate, RealMatrix covs, List<String> factorNames) {
		// The matrix and the List of factor names are passed together as given. The List keeps the
		// order the caller built, which a Set would not guarantee.
		dcFactorRiskModel.saveFactorCovariances(frmName, modelDate, covs, factorNames);
	}

	@Override
	public TimeSeries getTimeSeries(String attributeName, String symbol, LocalDate startDate, LocalDate endDate) {
		// Time series for one attribute and symbol over a date range.
		return dcAttribute.getTimeSeries(attributeName, symbol, startDate, endDate);
	}

	@Override
	public Map<LocalDate, Double> getCurrencyAttributeTimeSeriesData(
			String attributeName, String symbol, LocalDate startDate, LocalDate endDate) {
		// Currency attribute series come back as a date-keyed map of Double.
		return dcCurrencyAttribute.getCurrencyAttributeTimeSeriesData(attributeName, symbol, startDate, endDate);
	}
	
	@Override
	public SortedSet<TaskInstance> getTaskInstanceByStatus(String statusToFetch) {
		// The status is a String here rather than a TaskInstanceStatus value.
		return dcTask.getTaskInstanceByStatus(statusToFetch);
	}

	@Override
	public SortedSet<TaskInstance> getTaskInstanceByStatusAndType(String statusToFetch, ITaskType taskTypeToFetch) {
		return dcTask.getTaskInstanceByStatusAndType(statusToFetch, taskTypeToFetch);
	}

	@Override
	public Map<LocalDate, Double> getFactorAttributeTimeSeriesData(
			String attributeName, String factorName, LocalDate startDate, LocalDate endDate) {
		// Factor attribute series come back as a date-keyed map of Double.
		return dcFactorAttribute.getFactorAttributeTimeSeriesData(attributeName, factorName, startDate, endDate);
	}
	
	@Override
	public Attribute<?> getUnderlyingCompositionAttributeForFutureAsset(
			CompositeAsset compositeAsset,
			LocalDate currentModelDate,
			int searchDays,
			Map<CompositeAsset, RuntimeException> skippedAssets) {
		// The skippedAssets map goes to the asset controller as the same object, so any entries
		// added there are visible to the caller after the call returns.
		return dcAsset.getUnderlyingCompositionAttributeForFutureAsset(compositeAsset, currentModelDate, searchDays, skippedAssets);
	}
	
	@Override
	public Set<Attribute<?>> getLastKnownIdentifiers(
			Set<String> identifiers) {
		// Returns attributes for a set of identifier strings.
		return dcLastKnownIdentifier.getLastKnownIdentifiers(identifiers);
	}
	
	@Override
	public void updatePortfolioEntity(PortfolioEntity entity) {
		// Update route for portfolio entities.
		dcPortfolio.updatePortfolioEntity(entity);
	}
	
	@Override
	public void deletePriorTaskInstancesForTaskNameTaskTypeAndDate(String taskName, ITaskType taskType, LocalDate date) {
		// The owner-restricted variant of this delete follows further down, with the same three
		// arguments.
		dcTask.deletePriorTaskInstancesForTaskNameTaskTypeAndDate(taskName, taskType, date);
	}
	/**
	 * Get the factor names of the factor risk model.
	 *
	 * @return the factor names of the risk model in a Set
	 * @param frmName the factor risk model name
	 * @param date the date
	 */
	@Override
	public Set<String> getFactorNames(String frmName, LocalDate date) {
		// Model name and date are passed to the factor risk model controller.
		return dcFactorRiskModel.getFactorNames(frmName, date);
	}
	

	/**
	 * Get the specific risks from the factor risk model, restricted to the given set of assets.
	 *
	 * @param frmName the factor risk model
	 * @param date the date
	 * @param restrictSet set of assets to which the result should be restricted
	 * @return attribute of specific risks
	 */
	@Override
	public Attribute<Double> getSpecificRisks(String frmName,
			LocalDate date, Set<Asset> restrictSet) {
		// The restrict set reference reaches the factor risk model controller as is.
		return dcFactorRiskModel.getSpecificRisks(frmName, date, restrictSet);
	}

	@Override
	public SortedSet<Asset> getAssetSet(LocalDate startDate, LocalDate endDate, String type) {
		// Overloads getAssetSet with a String type and a date range, separate from the AssetType
		// form, which takes no dates.
		return dcAsset.getAssetSet(startDate, endDate, type);
	}
	
	@Override	
	public void deletePriorEventsForTaskTypeAndDateByOwner(ITaskType taskType, LocalDate date) {
		// Uses ITaskType, unlike deletePriorEventsForTaskTypeAndDate, which takes a String.
		dcEvent.deletePriorEventsForTaskTypeAndDateByOwner(taskType, date);
	}
	
	@Override
	public void deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(String taskName, ITaskType taskType, LocalDate date) {
		// Owner-restricted form of the prior task instance delete.
		dcTask.deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(taskName, taskType, date);		
	}

	@Override
	public void updateTaskInstanceStatus(String taskName, ITaskType taskType){
		// Updates instance status for a task name and type.
		dcTask.updateTaskInstanceStatus(taskName, taskType);
	}
	
	@Override
	public Boolean isCustomRiskModel(String name) {
		// Both model-kind checks return boxed Booleans from the factor risk model controller.
		return dcFactorRiskModel.isCustomRiskModel(name);
	}
	
	@Override
	public Boolean isNonTeltavoRiskModel(String name) {
		return dcFactorRiskModel.isNonTeltavoRiskModel(name);
	}
	
	@Override
	public void appendAssetToAttribute(Attribute<?> entity) {
		 // Appending an asset to an attribute comes with and without a market-asset-alive check,
		 // each a separate attribute controller call.
		 dcAttribute.appendAssetToAttribute(entity);
		
	}
	
	@Override
	public void saveAttributeWithMarketAssetAliveCheck(Attribute<?> entity) {
		// Single save with the alive check; the set form follows.
		dcAttribute.saveAttributeWithMarketAssetAliveCheck(entity);	
  	}
	
	@Override
	public void saveAttributeSetWithMarketAssetAliveCheck(Set<? extends Attribute<?>> entities) {
		
		// Set form of the save with the alive check.
		dcAttribute.saveAttributeSetWithMarketAssetAliveCheck(entities);
		
	}

	@Override
	public void appendAssetToAttributeWithMarketAssetAliveCheck(Attribute<?> entity) {
		// Alive-checked form of appendAssetToAttribute.
		dcAttribute.appendAssetToAttributeWithMarketAssetAliveCheck(entity);
		
	}
	
	@Override	
	public Set<PortfolioViewSummary> getPortfolioViewSummaries(){
		// View summaries are read for portfolios, attributes, models, classifications, schemes,
		// factor attributes, country attributes and currency attributes, each from its own
		// controller.
		return dcPortfolio.getPortfolioViewSummaries();
	}
	
	@Override	
	public  Set<AttributeViewSummary> getAttributeViewSummaries(){
		return dcAttribute.getAttributeViewSummaries();
	}
	
	@Override	
	public Set<FactorRiskModelViewSummary> getFactorRiskModelViewSummaries(){
		return dcFactorRiskModel.getFactorRiskModelViewSummaries();
	}
	
	@Override	
	public Set<ClassificationViewSummary> getClassificationViewSummaries(){
		return dcClassification.getClassificationViewSummaries();
	}
	
	@Override	
	public  Set<ClassificationSchemeViewSummary> getClassificationSchemeViewSummaries(){
		return dcClassificationScheme.getClassificationSchemeViewSummaries();
	}

	@Override
	public Set<FactorAttributeViewSummary> getFactorAttributeViewSummaries() {
		return dcFactorAttribute.getFactorAttributeViewSummaries();
	}
	
	@Override	
	public void updateSimpleAssetsToCompositeAssets(Set<CompositeAsset> assets){
		// Passes the set of CompositeAssets to the asset controller for the simple-to-composite
		// update.
		dcAsset.updateSimpleAssetsToCompositeAssets(assets);
	}
	
	@Override
	public Set<Asset> getAssets(final Set<String> symbols) {
		// Looks up assets for a set of symbol strings.
		return dcAsset.getAssets(symbols);
	}
	
	@Override
	public Set<Attribute<?>> getAttributes(
			final String name, final LocalDate startDate, final LocalDate endDate, final Set<Asset> restrictSet) {
		// Range form of getAttributes by a single name, with a restrict set; the other forms of
		// getAttributes take a set of names and one date.
		return dcAttribute.getAttributes(name, startDate, endDate, restrictSet);
	}
	
	@Override
	public Set<CurrencyAttribute> getCurrencyAttributes(
			final String name, final LocalDate startDate, final LocalDate endDate) {
		// Range reads for currency, factor and country attributes take no restrict set.
		return dcCurrencyAttribute.getCurrencyAttributes(name, startDate, endDate);
	}
	
	@Override
	public Set<FactorAttribute> getFactorAttributes(
			final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcFactorAttribute.getFactorAttributes(name, startDate, endDate);
	}
	
	@Override
	public Set<CountryAttribute<?>> getCountryAttributes(
			final String name, final LocalDate startDate, final LocalDate endDate) {
		return dcCountryAttribute.getCountryAttributes(name, startDate, endDate);
	}

	@Override
	public void saveTaskInstanceCompositeAssetData(TaskInstance taskInstance, PeriodCompositeAssetData result) {
		// Composite-asset result data is saved singly or as a set.
		dcTask.saveTaskInstanceCompositeAssetData(taskInstance, result);
	}

	@Override
	public void saveTaskInstanceCompositeAssetData(TaskInstance taskInstance, Set<PeriodCompositeAssetData> result) {
		dcTask.saveTaskInstanceCompositeAssetData(taskInstance, result);
	}

	@Override
	public Map<LocalDate, Map<String, ?>> getTaskInstanceResultAllCompositeAssetsDataMap(
			TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate, String statisticName) {
		// Two reads of composite-asset data: a date-keyed map of values, or a date-keyed map of
		// period sets for one statistic.
		return dcTask.getTaskInstanceResultAllCompositeAssetsDataMap(taskInstanceHeader, startDate, endDate, statisticName);
	}
	
	@Override
	public Map<LocalDate, Set<PeriodCompositeAssetData>> getTaskInstanceResultAllCompositeAssetsData(
			TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate, String statisticName) {
		return dcTask.getTaskInstanceResultAllCompositeAssetsData(taskInstanceHeader, startDate, endDate, statisticName);
	}
	
	@Override
	public Set<CompositeAsset> getFunds(final Set<Asset> assets) {
		// Routed to the fund-of-funds controller, not the asset controller.
		return dcFundOfFunds.getFunds(assets);
	}
	
	@Override
	public void replaceTaskInstanceCompositeAssetData(
			final TaskInstance taskInstance,
			final Set<PeriodCompositeAssetData> results) {

		// Replace and delete routes for composite-asset data; the delete takes only a start date.
		dcTask.replaceTaskInstanceCompositeAssetData(taskInstance, results);
	}
	
	@Override
	public void deleteTaskInstanceCompositeAssetData(
			final TaskInstance taskInstance,
			final LocalDate startDate) {

		dcTask.deleteTaskInstanceCompositeAssetData(taskInstance, startDate);
	}
	
	@Override	
	public Set<CountryAttributeViewSummary> getCountryAttributeViewSummaries(){
		return dcCountryAttribute.getCountryAttributeViewSummaries();
	}
	
	@Override	
	public Set<CurrencyAttributeViewSummary> getCurrencyAttributeViewSummaries(){
		return dcCurrencyAttribute.getCurrencyAttributeViewSummaries();
	}

	@Override
	public void createCompositeFromBenchmark(String benchmarkName) {
		// Builds a composite from a benchmark name or, in the method below, a portfolio name.
		dcFundOfFunds.createCompositeFromBenchmark(benchmarkName);
	}

	@Override
	public void createCompositeFromPortfolio(String portfolioName) {
		dcFundOfFunds.createCompositeFromPortfolio(portfolioName);
	}
	
	@Override
	public ClassificationScheme getMergedClassificationScheme(
			final String name, final LocalDate startDate, final LocalDate endDate) {

		// Returns one scheme for a name across a date range; how versions in that range are
		// combined is decided by the scheme controller.
		return dcClassificationScheme.getMergedClassificationScheme(name, startDate, endDate);
	}
	
	@Override
	public TaskInstance copyTaskInstance(
			TaskInstance taskInstance, 
			LocalDate startDate, 
			LocalDate endDate) {
		
		// Returns the TaskInstance produced by the task controller for the given date range.
		return dcTask.copyTaskInstance(taskInstance, startDate, endDate);
	}

	@Override
	public void replaceAllTaskRunInfo(
			final Collection<Triple<String, ITaskType, TaskRunInfo>> taskRunsInfos) {
		// replaceAllTaskRunInfo is overloaded on a Collection of triples and a Set of tasks. A
		// bare null argument would not compile, because Java cannot pick between them.
		dcTask.replaceAllTaskRunInfo(taskRunsInfos);
	}

	@Override
	public Set<Task> getTasksWithTaskRunInfo(final Set<String> names) {
		// Returns tasks with run info for the given names.
		return dcTask.getTasksWithTaskRunInfo(names);
	}
	@Override
	public Set<TaskNode> getDependencyTrees() {
		// Returns the dependency trees as a set of root TaskNodes built by the task controller.
		return dcTask.getDependencyTrees();
	}
	
	@Override
	public void replaceAllTaskRunInfo(final Set<Task> tasks) {
		dcTask.replaceAllTaskRunInfo(tasks);
	}

	@Override
	public boolean isTasklet(
			final String taskName,
			final ITaskType taskType) {

		// Tasklet checks are keyed by task name and type.
		return dcTask.isTasklet(taskName, taskType);
	}

	@Override
	public boolean isTaskletLicenseTokenValid(
			final String taskName,
			final ITaskType taskType,
			final String taskletLicenseToken) {

		// The license token string goes through as given; validation happens in the task
		// controller.
		return dcTask.isTaskletLicenseTokenValid(taskName, taskType, taskletLicenseToken);

	}

	@Override
	public String getTaskInstanceLifeCycleIdFor(
			final String taskName,
			final ITaskType taskType) {

		// Returns a lifecycle id string for a task name and type.
		return dcTask.getTaskInstanceLifeCycleIdFor(taskName, taskType);
	}
}
