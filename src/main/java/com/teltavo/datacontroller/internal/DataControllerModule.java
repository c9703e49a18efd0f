/*
 * Builds the Guice bindings that wire the data controller layer: entity controllers, shared
 * managers, caches, transaction and filter interceptors, and a few singleton helpers. The database
 * type, taken from the connection driver or passed in directly, picks either the ANSI JDBC or the
 * Postgres implementations of two managers. The connection properties, when given, also supply the
 * host, port and database name for the cache. The system property "disableCaching" is read in two
 * places while configure runs: it picks which class the named cached controller resolves to, and
 * whether the five cache interfaces resolve to real or disabled implementations.
 */
package com.teltavo.datacontroller.internal;

import com.teltavo.datacontroller.authentication.IAuthenticationManager;
import com.teltavo.datacontroller.internal.authentication.DirectAuthenticationManager;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.DisabledModelObjectCache;
import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.ModelObjectCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.AttributeEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.AttributeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationSchemeEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationSchemeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.CountryAttributeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.CurrencyAttributeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.FactorAttributeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.FactorRiskModelEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.FactorRiskModelGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.PortfolioEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.manager.PortfolioGenerationalManager;
import com.teltavo.datacontroller.internal.cache.inner.AssetCache;
import com.teltavo.datacontroller.internal.cache.inner.CountryCache;
import com.teltavo.datacontroller.internal.cache.inner.CurrencyCache;
import com.teltavo.datacontroller.internal.cache.inner.DisabledAssetCache;
import com.teltavo.datacontroller.internal.cache.inner.DisabledCountryCache;
import com.teltavo.datacontroller.internal.cache.inner.DisabledCurrencyCache;
import com.teltavo.datacontroller.internal.cache.inner.DisabledTaskDependencyTreeCache;
import com.teltavo.datacontroller.internal.cache.inner.IAssetCache;
import com.teltavo.datacontroller.internal.cache.inner.ICountryCache;
import com.teltavo.datacontroller.internal.cache.inner.ICurrencyCache;
import com.teltavo.datacontroller.internal.cache.inner.ITaskDependencyTreeCache;
import com.teltavo.datacontroller.internal.cache.inner.TaskDependencyTreeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.AttributeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.AttributeEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.ClassificationCache;
import com.teltavo.datacontroller.internal.cache.objectcache.ClassificationEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.ClassificationSchemeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.ClassificationSchemeEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.CountryAttributeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.CurrencyAttributeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.FactorAttributeCache;
import com.teltavo.datacontroller.internal.cache.objectcache.FactorAttributeEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.FactorRiskModelCache;
import com.teltavo.datacontroller.internal.cache.objectcache.FactorRiskModelEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.PortfolioCache;
import com.teltavo.datacontroller.internal.cache.objectcache.PortfolioEntityCache;
import com.teltavo.datacontroller.internal.dto.factory.AttributeTimeSeriesMetadataDTOConverter;
import com.teltavo.datacontroller.internal.entity.DataControllerAccount;
import com.teltavo.datacontroller.internal.entity.DataControllerAsset;
import com.teltavo.datacontroller.internal.entity.DataControllerAttribute;
import com.teltavo.datacontroller.internal.entity.DataControllerAttributeTimeSeriesMetadata;
import com.teltavo.datacontroller.internal.entity.DataControllerClassification;
import com.teltavo.datacontroller.internal.entity.DataControllerClassificationScheme;
import com.teltavo.datacontroller.internal.entity.DataControllerCorporateAction;
import com.teltavo.datacontroller.internal.entity.DataControllerCountry;
import com.teltavo.datacontroller.internal.entity.DataControllerCountryAttribute;
import com.teltavo.datacontroller.internal.entity.DataControllerCurrency;
import com.teltavo.datacontroller.internal.entity.DataControllerCurrencyAttribute;
import com.teltavo.datacontroller.internal.entity.DataControllerEvent;
import com.teltavo.datacontroller.internal.entity.DataControllerFactorAttribute;
import com.teltavo.datacontroller.internal.entity.DataControllerFactorRiskModel;
import com.teltavo.datacontroller.internal.entity.DataControllerFundOfFunds;
import com.teltavo.datacontroller.internal.entity.DataControllerGroup;
import com.teltavo.datacontroller.internal.entity.DataControllerHistoricalStressTestingEvent;
import com.teltavo.datacontroller.internal.entity.DataControllerLastKnownIdentifier;
import com.teltavo.datacontroller.internal.entity.DataControllerPortfolio;
import com.teltavo.datacontroller.internal.entity.DataControllerStrategy;
import com.teltavo.datacontroller.internal.entity.DataControllerTag;
import com.teltavo.datacontroller.internal.entity.DataControllerTask;
import com.teltavo.datacontroller.internal.entity.DataControllerTradingCalendar;
import com.teltavo.datacontroller.internal.entity.DataControllerUser;
import com.teltavo.datacontroller.internal.entity.DataControllerVersion;
import com.teltavo.datacontroller.internal.manager.AccountManager;
import com.teltavo.datacontroller.internal.manager.AssetManager;
import com.teltavo.datacontroller.internal.manager.AttributeManager;
import com.teltavo.datacontroller.internal.manager.AttributeValuesJdbcAnsiManager;
import com.teltavo.datacontroller.internal.manager.AttributeValuesJdbcPostgresManager;
import com.teltavo.datacontroller.internal.manager.AttributeValuesManager;
import com.teltavo.datacontroller.internal.manager.ClassificationManager;
import com.teltavo.datacontroller.internal.manager.ClassificationSchemeManager;
import com.teltavo.datacontroller.internal.manager.CorporateActionManager;
import com.teltavo.datacontroller.internal.manager.CountryAttributeManager;
import com.teltavo.datacontroller.internal.manager.CountryManager;
import com.teltavo.datacontroller.internal.manager.CurrencyAttributeManager;
import com.teltavo.datacontroller.internal.manager.DataAssetManager;
import com.teltavo.datacontroller.internal.manager.DataColumnAliasManager;
import com.teltavo.datacontroller.internal.manager.DataColumnDirectoryManager;
import com.teltavo.datacontroller.internal.manager.DataColumnOccurrenceManager;
import com.teltavo.datacontroller.internal.manager.DataTableDirectoryManager;
import com.teltavo.datacontroller.internal.manager.EventManager;
import com.teltavo.datacontroller.internal.manager.FactorAttributeManager;
import com.teltavo.datacontroller.internal.manager.FactorRiskModelManager;
import com.teltavo.datacontroller.internal.manager.FactorRiskModelSpecificCovariancesJdbcAnsiManager;
import com.teltavo.datacontroller.internal.manager.FactorRiskModelSpecificCovariancesJdbcPostgresManager;
import com.teltavo.datacontroller.internal.manager.FactorRiskModelSpecificCovariancesManager;
import com.teltavo.datacontroller.internal.manager.FundOfFundsManager;
import com.teltavo.datacontroller.internal.manager.GroupManager;
import com.teltavo.datacontroller.internal.manager.LastKnownIdentifierManager;
import com.teltavo.datacontroller.internal.manager.PortfolioManager;
import com.teltavo.datacontroller.internal.manager.PrimarySymbolManager;
import com.teltavo.datacontroller.internal.manager.StrategyManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceResultAssetDataManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceResultEntityDataManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceResultSummaryDataManager;
import com.teltavo.datacontroller.internal.manager.TaskManager;
import com.teltavo.datacontroller.internal.manager.TaskRunInfoManager;
import com.teltavo.datacontroller.internal.manager.TradingCalendarManager;
import com.teltavo.datacontroller.internal.manager.helper.AnalysisTaskHook;
import com.teltavo.datacontroller.internal.manager.helper.IAnalysisTaskHook;
import com.teltavo.datacontroller.internal.manager.internal.FilterInterceptor;
import com.teltavo.datacontroller.internal.manager.internal.FilterNames;
import com.teltavo.datacontroller.internal.manager.internal.IFilterNames;
import com.teltavo.datacontroller.internal.manager.tag.AccountTagManager;
import com.teltavo.datacontroller.internal.manager.tag.AttributeTagManager;
import com.teltavo.datacontroller.internal.manager.tag.ClassificationSchemeTagManager;
import com.teltavo.datacontroller.internal.manager.tag.ClassificationTagManager;
import com.teltavo.datacontroller.internal.manager.tag.FactorRiskModelTagManager;
import com.teltavo.datacontroller.internal.manager.tag.PortfolioTagManager;
import com.teltavo.datacontroller.internal.manager.tag.TagManager;
import com.teltavo.datacontroller.internal.table.DataTableConfigurationFactory;
import com.teltavo.datacontroller.internal.transaction.TransactionInterceptor;
import com.teltavo.datacontroller.internal.transaction.TransactionManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.db.commons.transaction.ITransactionManager;
import com.teltavo.db.commons.type.DataBaseType;
import com.teltavo.idatacontroller.IDataController;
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
import com.teltavo.model.IDataSourceValidator;
import com.teltavo.utils.DataSourceProperties;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import java.lang.reflect.Method;

/**
 * Guice module that is handed to an injector. All bindings are made in configure, so the two
 * constructor fields must be set before the injector is created.
 */
public class DataControllerModule extends AbstractModule {
    /**
     * Set by both constructors and read only when picking the database-specific managers. A null
     * value falls through to the ANSI implementations, because POSTGRES.equals(null) is false.
     */
    private final DataBaseType databaseType;
    /**
     * Stays null when the module is built from a DataBaseType alone. In that case no
     * CacheDatabaseParameters binding comes from this module.
     */
    private DataSourceProperties dsp;

    /**
     * dsp must not be null: its driver is read before anything else to derive the database type,
     * so a null argument fails at that call.
     */
    public DataControllerModule(DataSourceProperties dsp) {
        // The delegating call has to be the first statement, so the properties are only stored
        // after the type has been resolved.
        this(DataBaseType.fromProductName(dsp.getDriver()));
        this.dsp = dsp;
    }

    /**
     * Leaves dsp null, so bindCacheDatabaseParameters skips its binding. Use this constructor when
     * the database type is known but there are no connection properties.
     */
    public DataControllerModule(DataBaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Guice resolves bindings after configure returns, so the order of the calls below does not
     * decide which binding wins. Binding the same key twice would instead fail injector creation,
     * which is why each key appears only once (the named IDataController is a separate key from
     * the plain one).
     */
    @Override
    protected void configure() {
    	bindCacheDatabaseParameters();
        bindDataController();
        // No scope is given, so a new validator is built for each injection point unless
        // DataSourceValidatorImpl declares a scope itself.
        bind(IDataSourceValidator.class).to(DataSourceValidatorImpl.class);

        bindDataControllers();
        bindManagers();
        bindInterceptors();
        // One shared configuration factory and one shared converter for the whole injector.
        bind(DataTableConfigurationFactory.class)
                .in(Scopes.SINGLETON);
        bind(AttributeTimeSeriesMetadataDTOConverter.class)
                .in(Scopes.SINGLETON);
    }
    
    /**
     * Turns the connection properties into a single pre-built CacheDatabaseParameters instance.
     * Returns without binding when the module has no properties.
     */
    private void bindCacheDatabaseParameters() {
    	if (dsp == null) {
    		return;
    	}
    	// A null port becomes 1. Any other value must parse as an int: "5432" gives 5432, while a
    	// non-numeric string throws NumberFormatException while the module is being configured.
    	int portNumber = (dsp.getPort() == null) ? 1 : Integer.parseInt(dsp.getPort());
    	CacheDatabaseParameters cacheDatabaseParameters =  new CacheDatabaseParameters(dsp.getHostName(), portNumber,dsp.getDbName());
    	// toInstance means every injection of CacheDatabaseParameters receives this exact object.
    	bind(CacheDatabaseParameters.class).toInstance(cacheDatabaseParameters);
    }

    /**
     * Both interceptors are built here with new, not by Guice. requestInjection has them receive
     * their own injected members once the injector is created. Guice interception only applies to
     * objects that Guice constructs, and only to methods it can override.
     */
    private void bindInterceptors() {
        TransactionInterceptor transactionInterceptor = new TransactionInterceptor();
        requestInjection(transactionInterceptor);
        // This call matches methods annotated with Transactional on any class. The next call
        // matches every method of a class annotated with Transactional. Together they let the
        // annotation be placed on either a method or a type.
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class), transactionInterceptor);
        bindInterceptor(Matchers.annotatedWith(Transactional.class), Matchers.any(), transactionInterceptor);

        FilterInterceptor filterInterceptor = new FilterInterceptor();
        requestInjection(filterInterceptor);
        // Limited to subtypes of IFilterNames, and within them to methods carrying FilterNames,
        // using the matcher at the bottom of this class.
        bindInterceptor(Matchers.subclassesOf(IFilterNames.class), new FilterNamesMethodMatcher(),
                filterInterceptor);
    }

    /**
     * Binds each public entity-controller interface to its internal class. No scope is given, so
     * every injection gets a fresh controller unless the implementing class declares its own
     * scope. Any state the controllers share therefore lives in the singleton managers they
     * inject.
     */
    private void bindDataControllers() {
        bind(IDataControllerAccount.class).to(DataControllerAccount.class);
        bind(IDataControllerAsset.class).to(DataControllerAsset.class);
        bind(IDataControllerAttribute.class).to(DataControllerAttribute.class);
        bind(IDataControllerClassification.class).to(DataControllerClassification.class);
        bind(IDataControllerClassificationScheme.class).to(DataControllerClassificationScheme.class);
        bind(IDataControllerCurrency.class).to(DataControllerCurrency.class);
        bind(IDataControllerCountry.class).to(DataControllerCountry.class);
        bind(IDataControllerCountryAttribute.class).to(DataControllerCountryAttribute.class);
        bind(IDataControllerCurrencyAttribute.class).to(DataControllerCurrencyAttribute.class);
        bind(IDataControllerFactorRiskModel.class).to(DataControllerFactorRiskModel.class);
        bind(IDataControllerTradingCalendar.class).to(DataControllerTradingCalendar.class);
        bind(IDataControllerFactorAttribute.class).to(DataControllerFactorAttribute.class);
        bind(IDataControllerPortfolio.class).to(DataControllerPortfolio.class);
        bind(IDataControllerFundOfFunds.class).to(DataControllerFundOfFunds.class);
        bind(IDataControllerTag.class).to(DataControllerTag.class);
        bind(IDataControllerTask.class).to(DataControllerTask.class);
        bind(IDataControllerCorporateAction.class).to(DataControllerCorporateAction.class);
        bind(IDataControllerAttributeTimeSeriesMetadata.class).to(DataControllerAttributeTimeSeriesMetadata.class);
        bind(IDataControllerVersion.class).to(DataControllerVersion.class);
        bind(IDataControllerUser.class).to(DataControllerUser.class);
        bind(IDataControllerHistoricalStressTestingEvent.class).to(DataControllerHistoricalStressTestingEvent.class);
        bind(IDataControllerGroup.class).to(DataControllerGroup.class);
        bind(IDataControllerEvent.class).to(DataControllerEvent.class);
        bind(IDataControllerStrategy.class).to(DataControllerStrategy.class);
        bind(IDataControllerLastKnownIdentifier.class).to(DataControllerLastKnownIdentifier.class);
    }

    /**
     * Each manager is a singleton, so all controllers in one injector share the same manager
     * instances. Guice's default stage creates them lazily, on first request.
     */
    private void bindManagers() {
        bind(AccountManager.class).in(Scopes.SINGLETON);
        bind(AssetManager.class).in(Scopes.SINGLETON);
        bind(AttributeManager.class).in(Scopes.SINGLETON);
        bind(DataAssetManager.class).in(Scopes.SINGLETON);
        bind(ClassificationManager.class).in(Scopes.SINGLETON);
        bind(ClassificationSchemeManager.class).in(Scopes.SINGLETON);
        bind(CurrencyAttributeManager.class).in(Scopes.SINGLETON);
        bind(CountryManager.class).in(Scopes.SINGLETON);
        bind(CountryAttributeManager.class).in(Scopes.SINGLETON);
        bind(DataColumnDirectoryManager.class).in(Scopes.SINGLETON);
        bind(DataColumnOccurrenceManager.class).in(Scopes.SINGLETON);
        bind(DataTableDirectoryManager.class).in(Scopes.SINGLETON);
        bind(FactorRiskModelManager.class).in(Scopes.SINGLETON);
        bind(TradingCalendarManager.class).in(Scopes.SINGLETON);
        bind(FactorAttributeManager.class).in(Scopes.SINGLETON);
        bind(PortfolioManager.class).in(Scopes.SINGLETON);
        bind(FundOfFundsManager.class).in(Scopes.SINGLETON);
        bind(PrimarySymbolManager.class).in(Scopes.SINGLETON);
        bind(TagManager.class).in(Scopes.SINGLETON);
        bind(AccountTagManager.class).in(Scopes.SINGLETON);
        bind(AttributeTagManager.class).in(Scopes.SINGLETON);
        bind(ClassificationSchemeTagManager.class).in(Scopes.SINGLETON);
        bind(ClassificationTagManager.class).in(Scopes.SINGLETON);
        bind(FactorRiskModelTagManager.class).in(Scopes.SINGLETON);
        bind(PortfolioTagManager.class).in(Scopes.SINGLETON);
        bind(TaskInstanceManager.class).in(Scopes.SINGLETON);
        bind(TaskManager.class).in(Scopes.SINGLETON);
        bind(CorporateActionManager.class).in(Scopes.SINGLETON);
        // The singleton scope here attaches to the IAuthenticationManager key. Injecting
        // DirectAuthenticationManager by its concrete class would produce a separate, unscoped
        // instance.
        bind(IAuthenticationManager.class).to(DirectAuthenticationManager.class).in(Scopes.SINGLETON);
        bind(TaskInstanceResultSummaryDataManager.class).in(Scopes.SINGLETON);
        bind(TaskInstanceResultAssetDataManager.class).in(Scopes.SINGLETON);
        bind(TaskInstanceResultEntityDataManager.class).in(Scopes.SINGLETON);
        // Same rule as above: only injections through ITransactionManager share the one
        // TransactionManager.
        bind(ITransactionManager.class).to(TransactionManager.class).in(Scopes.SINGLETON);
        bind(DataColumnAliasManager.class).in(Scopes.SINGLETON);
        bind(GroupManager.class).in(Scopes.SINGLETON);
        bind(EventManager.class).in(Scopes.SINGLETON);
        bind(StrategyManager.class).in(Scopes.SINGLETON);
        bind(LastKnownIdentifierManager.class).in(Scopes.SINGLETON);
        bind(IAnalysisTaskHook.class).to(AnalysisTaskHook.class).in(Scopes.SINGLETON);
        bind(TaskRunInfoManager.class).in(Scopes.SINGLETON);

        // The two managers whose implementation depends on the database are bound last, through
        // the type chosen in the constructor.
        bindDatabaseSpecificManagers();
    }

    /**
     * Starts from the ANSI JDBC implementations and switches both managers together to Postgres.
     * This keeps the two managers on the same database flavour.
     */
    private void bindDatabaseSpecificManagers() {
        Class<? extends FactorRiskModelSpecificCovariancesManager> specificCovariancesManagerimplementation = FactorRiskModelSpecificCovariancesJdbcAnsiManager.class;
        Class<? extends AttributeValuesManager> attributeValuesManagerImplementation = AttributeValuesJdbcAnsiManager.class;

        // Only POSTGRES switches. Every other DataBaseType value, and null, keeps the ANSI
        // classes.
        if (DataBaseType.POSTGRES.equals(databaseType)) {
            specificCovariancesManagerimplementation = FactorRiskModelSpecificCovariancesJdbcPostgresManager.class;
            attributeValuesManagerImplementation = AttributeValuesJdbcPostgresManager.class;
        }

        // Singleton on the abstract manager key, so all users of
        // FactorRiskModelSpecificCovariancesManager share the one chosen implementation.
        bind(FactorRiskModelSpecificCovariancesManager.class).to(specificCovariancesManagerimplementation).in(Scopes.SINGLETON);
        bind(AttributeValuesManager.class).to(attributeValuesManagerImplementation).in(Scopes.SINGLETON);
    }

    /**
     * Protected so that a subclass can replace how the controller is bound. An override that does
     * not call this method also loses every cache binding, because bindCaches is only called from
     * here.
     */
    protected void bindDataController() {
        // The unnamed IDataController key always resolves to the plain DataController. Caching is
        // only reached through the named key below.
        bind(IDataController.class).to(DataController.class);
        bindCaches();

        Class<? extends IDataController> cachingDataControllerClass = CachingDataController.class;
        // Exact, case-sensitive comparison: only "true" disables caching, while "TRUE", "yes" or
        // an unset property keep CachingDataController. The property is read once, when the module
        // is configured, so changing it afterwards has no effect on an existing injector.
        if ("true".equals(System.getProperty("disableCaching")))
        {
            cachingDataControllerClass = DataController.class;
        }
        // With caching disabled, the named and unnamed keys both resolve to DataController. Code
        // that asks for the "CachedDataController" name keeps working either way.
        bind(IDataController.class).annotatedWith(Names.named("CachedDataController")).to(cachingDataControllerClass);
    }

    /**
     * The generational managers and the per-type object caches are bound as singletons whether or
     * not caching is disabled. Only the five cache interfaces at the end switch implementation.
     */
    private void bindCaches() {
        // Entity-level generational managers, one shared instance each.
        bind(AttributeEntityGenerationalManager.class).in(Scopes.SINGLETON);
        bind(ClassificationEntityGenerationalManager.class).in(Scopes.SINGLETON);
        bind(ClassificationSchemeEntityGenerationalManager.class).in(Scopes.SINGLETON);
        bind(FactorRiskModelEntityGenerationalManager.class).in(Scopes.SINGLETON);
        bind(PortfolioEntityGenerationalManager.class).in(Scopes.SINGLETON);

        // Generational managers for the model objects, one shared instance each.
        bind(AttributeGenerationalManager.class).in(Scopes.SINGLETON);
        bind(ClassificationGenerationalManager.class).in(Scopes.SINGLETON);
        bind(ClassificationSchemeGenerationalManager.class).in(Scopes.SINGLETON);
        bind(CountryAttributeGenerationalManager.class).in(Scopes.SINGLETON);
        bind(CurrencyAttributeGenerationalManager.class).in(Scopes.SINGLETON);
        bind(FactorAttributeGenerationalManager.class).in(Scopes.SINGLETON);
        bind(FactorRiskModelGenerationalManager.class).in(Scopes.SINGLETON);
        bind(PortfolioGenerationalManager.class).in(Scopes.SINGLETON);

        // Object caches, each a single shared instance across the injector.
        bind(AttributeCache.class).in(Scopes.SINGLETON);
        bind(AttributeEntityCache.class).in(Scopes.SINGLETON);
        bind(PortfolioCache.class).in(Scopes.SINGLETON);
        bind(PortfolioEntityCache.class).in(Scopes.SINGLETON);
        bind(ClassificationCache.class).in(Scopes.SINGLETON);
        bind(ClassificationEntityCache.class).in(Scopes.SINGLETON);
        bind(ClassificationSchemeCache.class).in(Scopes.SINGLETON);
        bind(ClassificationSchemeEntityCache.class).in(Scopes.SINGLETON);
        bind(CurrencyAttributeCache.class).in(Scopes.SINGLETON);
        bind(FactorRiskModelCache.class).in(Scopes.SINGLETON);
        bind(FactorRiskModelEntityCache.class).in(Scopes.SINGLETON);
        bind(FactorAttributeCache.class).in(Scopes.SINGLETON);
        bind(FactorAttributeEntityCache.class).in(Scopes.SINGLETON);
        bind(CountryAttributeCache.class).in(Scopes.SINGLETON);

        // Reads the same property as bindDataController, with the same exact "true" match. This
        // call decides whether the interfaces below get the Disabled classes.
        if ("true".equals(System.getProperty("disableCaching"))) {
            // These interface bindings carry no scope here, so sharing depends on any scope the
            // implementing classes declare themselves.
            bind(IModelObjectCache.class).to(DisabledModelObjectCache.class);
            bind(IAssetCache.class).to(DisabledAssetCache.class);
            bind(ICountryCache.class).to(DisabledCountryCache.class);
            bind(ICurrencyCache.class).to(DisabledCurrencyCache.class);
            bind(ITaskDependencyTreeCache.class).to(DisabledTaskDependencyTreeCache.class);
        } else {
            // The caching implementations of the same five interfaces, used whenever the property
            // is not exactly "true".
            bind(IModelObjectCache.class).to(ModelObjectCache.class);
            bind(IAssetCache.class).to(AssetCache.class);
            bind(ICountryCache.class).to(CountryCache.class);
            bind(ICurrencyCache.class).to(CurrencyCache.class);
            bind(ITaskDependencyTreeCache.class).to(TaskDependencyTreeCache.class);
        }
    }

    /**
     * Method matcher for the filter interceptor. It is stateless, so a new instance per binding is
     * enough.
     */
    private static final class FilterNamesMethodMatcher extends AbstractMatcher<Method> {
        @Override
        public boolean matches(Method method) {
            // Requires the FilterNames annotation and excludes synthetic methods. The bridge
            // methods the language generates for generic overrides are therefore not intercepted
            // in addition to the method they forward to.
            return method.isAnnotationPresent(FilterNames.class) && !method.isSynthetic();
        }
    }
}
