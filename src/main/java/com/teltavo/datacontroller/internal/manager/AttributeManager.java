/*
 * Stores, reads and deletes per-date asset attributes, each kept as a column in an asset data
 * table with one value per asset and date. Writes pick a table configuration per attribute, create
 * or update the column in the column directory, save the assets, register the date as an
 * occurrence, batch the values (encrypted where the column requires it), then persist tags and
 * notify benchmark-dependent analysis tasks. Reads expand a date range into days, map each
 * readable name to a column to fetch (possibly an alias column and date), keep the columns that
 * have an occurrence that day, group them by physical table and decode the values into typed
 * attributes. Name listings filter by tag, unit type, owner or group, always keeping only names
 * the caller can read. The column directory manager, occurrence manager and validator used
 * throughout are inherited from the base template, which is built for the ASSET_TYPES table types.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.AssetDAO;
import com.teltavo.dataaccess.dao.CompositeAssetDAO;
import com.teltavo.dataaccess.dao.DataAssetColumnDAO;
import com.teltavo.dataaccess.dto.AssetDTO;
import com.teltavo.dataaccess.dto.CompositeAssetDTO;
import com.teltavo.dataaccess.dto.DataAssetColumnDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectorySummaryDTO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.table.CompositeConstituentsAssetDataTableConfiguration;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.manager.column.DataColumnAlias;
import com.teltavo.datacontroller.internal.manager.column.DataColumnToFetch;
import com.teltavo.datacontroller.internal.manager.encryption.CryptographerFactory;
import com.teltavo.datacontroller.internal.manager.encryption.ICryptographer;
import com.teltavo.datacontroller.internal.manager.helper.GroupsHelper;
import com.teltavo.datacontroller.internal.manager.helper.IAnalysisTaskHook;
import com.teltavo.datacontroller.internal.manager.internal.FilterNames;
import com.teltavo.datacontroller.internal.manager.internal.IFilterNames;
import com.teltavo.datacontroller.internal.manager.tag.AttributeTagManager;
import com.teltavo.datacontroller.internal.manager.validator.NameValidator;
import com.teltavo.datacontroller.internal.table.DataTableConfigurationFactory;
import com.teltavo.datacontroller.internal.util.AssetUtil;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.idatacontroller.model.User;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.attribute.TimeSeries;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.AttributeViewSummary;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;

/**
 * Serves the asset-get and encrypted-save contracts; filterNames, near the end of the class,
 * fulfils IFilterNames by dropping names tagged RMM_INTERNAL.
 */
public class AttributeManager extends AbstractDataManagerTemplate
		implements IDataManagerAssetGet<Attribute<?>>, IDataManagerSaveEncrypted<Attribute<?>>, IFilterNames {

	/**
	 * Message prefix for batch saves; the cause's message is appended to it.
	 */
	private static final String ERROR_SAVING_ATTRIBUTES = "Error saving attributes ";
	/**
	 * Message prefix for single saves; the attribute name is appended to it.
	 */
	private static final String ERROR_SAVING_ATTRIBUTE = "Error saving attribute: ";
	/**
	 * Joined with "Price" and "Description" to name the two market attributes whose values are set
	 * to null for a composite asset when it is deleted.
	 */
	private static final String MARKET_PREFIX = "market.";

	private static final Logger LOG = Logger.getLogger(AttributeManager.class);
	/**
	 * Reads per-column value lists for a table and date in getBatchSet, and writes the
	 * multi-column value batches of saveSet.
	 */
	@Inject
	private AttributeValuesManager attributeValuesManager;
	/**
	 * Resolves aliases when reading, checks for them before saving, and deletes them when an
	 * attribute is removed.
	 */
	@Inject
	private DataColumnAliasManager dataColumnAliasMgr;
	/**
	 * Lists the data tables of a table type so composite cleanup can visit each of them.
	 */
	@Inject
	private DataTableDirectoryManager dataTableDirectoryManager;
	/**
	 * Saves the assets referenced by attributes, checks market liveness, lists assets for a date
	 * and deletes composite assets.
	 */
	@Inject
	private AssetManager assetMgr;
	/**
	 * Supplies the known currencies; new currencies found in currency-valued attributes are saved
	 * through it before their values.
	 */
	@Inject
	private CurrencyManager currencyMgr;
	/**
	 * Reads and saves attribute tags; several steps branch on tags such as BENCHMARK, FUND_OF_FUND
	 * and ASSET_IDENTIFIER.
	 */
	@Inject
	private AttributeTagManager attributeTagMgr;
	/**
	 * Updates the fund-of-funds price for a benchmark when a benchmark that is also a fund of
	 * funds is saved.
	 */
	@Inject
	private FundOfFundsManager fundOfFundsManager;
	/**
	 * Records last known identifiers for attributes tagged ASSET_IDENTIFIER after their values are
	 * written.
	 */
	@Inject
	private LastKnownIdentifierManager lastKnownIdentifierManager;
	/**
	 * Inserts the asset-date records of a single-attribute save into the column's table.
	 */
	@Inject
	private DataAssetManager dataAssetManager;
	/**
	 * Batch updates or replaces stored values, finds the assets present in a column, and reads
	 * time series.
	 */
	@Inject
	private DataAssetColumnDAO dataAssetColumnDAO;
	@Inject
	private AssetDAO assetDAO;
	/**
	 * Finds the composite asset whose composition is stored under an attribute name, so deleting
	 * that attribute can also clean up the composite.
	 */
	@Inject
	private CompositeAssetDAO compositeAssetDAO;

	/**
	 * Looks up users and builds their credentials for the admin-only visibility query.
	 */
	@Inject
	private UserManager userManager;

	/**
	 * Chooses the table configuration an attribute is written to; all saves and createEntity go
	 * through it.
	 */
	@Inject
	private DataTableConfigurationFactory dataTableConfigurationFactory;
	/**
	 * Reports bucketized classifications that use an attribute name; any result blocks delete.
	 */
	@Inject
	private ClassificationManager classificationManager_;

	/**
	 * Checks that a group exists before group-based name queries.
	 */
	@Inject
	private GroupManager groupManager;

	/**
	 * Notified after a save of an already existing attribute tagged BENCHMARK, with the name and
	 * the saved date or dates.
	 */
	@Inject
	private IAnalysisTaskHook analysisTaskHook;

	/**
	 * Passes ASSET_TYPES to the base template; the same table type list bounds every name listing
	 * in this class.
	 */
	public AttributeManager() {
		super(DataTableType.ASSET_TYPES);
	}

	/**
	 * Saves an attribute without update.
	 * @param object the attribute to save
	 * @param credentials - the user credentials
	 * @param encryption - the encryption type
	 * @throws DataException - if failed to save the attribute
	 */
	@Override
	public void save(Attribute<?> object, IUserCredentials credentials, EncryptionType encryption) {
		// Delegates with updateOnly false, so the values stored for the attribute's date are
		// replaced rather than updated row by row.
		save(object, false, credentials, encryption);
	}

	/**
	 * Uses the encryption already recorded on the attribute's column, or NONE when no column
	 * exists yet.
	 */
	public void save(Attribute<?> object, IUserCredentials credentials) {
		save(object, credentials, getCurrentEncryption(object.getName()));
	}

	/**
	 * Same as save, except that it first fails with IllegalArgumentException if any asset is not
	 * market-live on the attribute's date; nothing is written in that case.
	 */
	public void saveWithMarketAssetAliveCheck(Attribute<?> attribute, IUserCredentials credentials) {
		validateMarketAssetAlive(attribute);
		save(attribute, credentials, getCurrentEncryption(attribute.getName()));
	}

	/**
	 * Collects the symbols of the attribute's assets, removes those the asset manager reports live
	 * on the attribute's date, and fails if any remain. E.g. assets A, B and C with only A and C
	 * live fail with a message naming B.
	 */
	private void validateMarketAssetAlive(Attribute<?> entity) {
		Set<String> assetSym = getAssetsSymbols(entity);
		Set<String> aliveAssetsSymbols = assetMgr.areMarketAssetLive(assetSym, entity.getDate());
		assetSym.removeAll(aliveAssetsSymbols);
		if (!assetSym.isEmpty()) {
			throw new IllegalArgumentException(getErrorMsgForNotAliveAssets(assetSym, entity));
		}
	}

	/**
	 * Checks every attribute, each against its own date, before failing, so one
	 * IllegalArgumentException carries one message per failing attribute instead of stopping at
	 * the first.
	 */
	private void validateMarketAssetAlive(Set<? extends Attribute<?>> entities) {
		ArrayList<String> errors = Lists.newArrayList();
		for (Attribute<?> att : entities) {
			Set<String> assetSym = getAssetsSymbols(att);
			Set<String> aliveAssetsSymbols = assetMgr.areMarketAssetLive(assetSym, att.getDate());
			assetSym.removeAll(aliveAssetsSymbols);

			if (!assetSym.isEmpty()) {
				errors.add(getErrorMsgForNotAliveAssets(assetSym, att));
			}
		}
		if (!errors.isEmpty()) {
			throw new IllegalArgumentException(errors.toString());
		}
	}

	/**
	 * Builds the message naming the non-live symbols, the attribute name and its date.
	 */
	private String getErrorMsgForNotAliveAssets(Set<String> assetSym, Attribute<?> entity) {
		return String.format("The following assets: %s are not market alive for the Attribute %s and date %s",
				assetSym.toString(), entity.getName(), entity.getDate().toString());
	}

	/**
	 * A fresh hash set, so the caller can remove live symbols from it without touching the
	 * attribute; assets sharing a symbol count once.
	 */
	private Set<String> getAssetsSymbols(Attribute<?> entity) {
		Set<String> assetSym = Sets.newHashSet();
		entity.getAssets().forEach(asset -> assetSym.add(asset.getSymbol()));
		return assetSym;
	}

	/**
	 * Adds values to an occurrence that already exists: the attribute must already have its date
	 * and the same unit type as the stored entity, then description and tags are taken from the
	 * stored entity and the save runs with updateOnly true, updating existing rows instead of
	 * replacing the date's values.
	 */
	public void append(Attribute<?> attribute, IUserCredentials credentials) {
		AttributeEntity attributeEntityInDB = getAttributeEntity(attribute.getName(), credentials);
		validateAttributeOcurrenceExists(attribute, credentials);
		validateUnitTypePassedMatchesSavedOne(attribute, attributeEntityInDB);
		// The stored description overwrites the incoming one, so an append cannot change it.
		attribute.setDescription(attributeEntityInDB.getDescription());
		// the tags passed are never used. Are always the ones that are in the DB
		attribute.setTags(attributeEntityInDB.getTags());
		save(attribute, true, credentials, getCurrentEncryption(attribute.getName()));
	}

	/**
	 * Liveness is checked before any of the append validations or writes.
	 */
	public void appendWithMarketAssetAliveCheck(Attribute<?> attribute, IUserCredentials credentials) {
		validateMarketAssetAlive(attribute);
		append(attribute, credentials);
	}

	/**
	 * Asks the base getDatesPresent for the single-day range from the attribute's date to itself;
	 * an empty result means no occurrence that day and fails with IllegalArgumentException.
	 */
	private void validateAttributeOcurrenceExists(Attribute<?> attribute, IUserCredentials credentials) {
		SortedSet<LocalDate> datesPresent = getDatesPresent(attribute.getName(), attribute.getDate(),
				attribute.getDate(), credentials);
		Preconditions.checkArgument(!datesPresent.isEmpty(),
				String.format("Attribute %s doesnt exists for date %s", attribute.getName(), attribute.getDate()));
	}

	/**
	 * Compares the incoming unit type with the stored entity's; a mismatch fails with
	 * IllegalArgumentException naming both.
	 */
	private void validateUnitTypePassedMatchesSavedOne(Attribute<?> attribute, AttributeEntity attributeEntityInDB) {
		UnitType unitTypeInDB = attributeEntityInDB.getUnitType();
		Preconditions.checkArgument(attribute.getUnitType().equals(unitTypeInDB),
				String.format("UnitType passed %s doesnt match with the one in the Database: %s",
						attribute.getUnitType().name(), attributeEntityInDB.getUnitType().name()));
	}

	/**
	 * Saves an attribute with or without update. If update is set value has to be generated with provided
	 * encryption for old date!
	 *
	 * @param attribute the attribute to save
	 * @param updateOnly if true, will perform update only, else will delete attribute values for specified date, if it
	 * exists and replace them with new ones
	 * @param credentials - the user credentials
	 * @param encryption - the encryption type
	 * @throws DataException - if failed to save the attribute
	 */
	public void save(Attribute<?> attribute, boolean updateOnly, IUserCredentials credentials,
			EncryptionType encryption) {
		// The only entry to the single-attribute write path; the table configuration is resolved
		// next from the attribute itself.
		saveAttribute(attribute, updateOnly, credentials, encryption);
	}

	/**
	 * Chooses the table configuration through the factory; a SQLException there surfaces as
	 * DataException.
	 */
	private void saveAttribute(Attribute<?> attribute, boolean updateOnly, IUserCredentials credentials,
			EncryptionType encryption) {

		DataTableConfiguration tableConfig = getDataTableConfiguration(credentials, attribute);
		saveAttribute(tableConfig, attribute, updateOnly, credentials, encryption);
	}

	/**
	 * @param tableConfig - the table configuration to use
	 * @param attribute - the attribute to save
	 * @param updateOnly - a flag to indicate whether attribute values should be replaced altogether for the specified
	 * date or updated.
	 * @param credentials - the user credentials.
	 * @param encryption - the encryption type
	 */
	private void saveAttribute(DataTableConfiguration tableConfig, Attribute<?> attribute, boolean updateOnly,
			IUserCredentials credentials, EncryptionType encryption) {
		// The alias check runs before anything is written, so a rejected save leaves tables,
		// columns and assets unchanged.
		validateAttributeDoesNotContainAlias(attribute, credentials);

		try {
			DataTableType tableType = tableConfig.getTableType();

			// Resolve attribute
			AttributeEntity entity = getAttributeEntity(attribute, encryption);
			// Looked up before createDataColumn on purpose: a null here marks a brand-new
			// attribute, which later decides that no benchmark analysis update is sent.
			final DataColumnDirectoryDTO actualColumn = dataColumnDirectoryManager
					.getDataColumnByDisplayName(attribute.getName());
			// Creates the column when absent or updates it from the entity, and returns the
			// descriptor whose table receives the values; the trailing false means not sparse,
			// unlike the batch path, which passes a flag per name.
			DataColumnDirectoryDTO dto = dataColumnDirectoryManager.createDataColumn(actualColumn, tableConfig, entity,
					credentials, false);
			// Assets are saved before the asset-date rows and values that reference them.
			assetMgr.saveSet(attribute.getAssets(), credentials);
			// With HIDE_VALUE_AND_MEMBERSHIP the rows cover every asset known for the date, not
			// only those carrying values; with any other type only the attribute's own assets get
			// rows.
			Set<Asset> assets = createAssetDateRows(attribute, encryption);
			// Asset-date records for the attribute's date go into the column's table before the
			// values are written.
			dataAssetManager.insertDataAssetRecords(attribute.getDate(), assets, dto.getDataTableDisplayName());

			// Any type other than NONE, including HIDE_VALUE_AND_MEMBERSHIP, routes values through
			// the encrypting cryptographer and enables the string length padding of getMaxLength.
			boolean isEncrypted = encryption != EncryptionType.NONE;

			// Registers the occurrence, then updates or replaces the value rows depending on
			// updateOnly.
			insertAttributeValues(dto, tableType, attribute, assets, updateOnly, isEncrypted, credentials);

			// Runs before saveTags so that a FUND_OF_FUND tag added here is saved with the other
			// tags.
			appendTagIfFundOfFund(attribute, credentials);

			attributeTagMgr.saveTags(attribute, credentials);

			// Tags checked here are the incoming ones plus any added above, not a fresh read from
			// the tag store.
			if (attribute.getTags().contains(Tag.ASSET_IDENTIFIER)) {
				lastKnownIdentifierManager.saveLastKnownIdentifiers(attribute);
			}

			// Only benchmarks that existed before this save trigger dependent analysis tasks; a
			// first save of a benchmark does not.
			final boolean isExistentAttribute = actualColumn != null;
			if (isExistentAttribute
					&& attribute.getTags().contains(Tag.BENCHMARK)) {
				analysisTaskHook.updateDependentAnalysisTasksForBenchmark(attribute.getName(),
						attribute.getDate());
			}
		} catch (SQLException ex) {
			// SQL failures from any step above surface as DataException naming the attribute;
			// earlier steps already written are not undone here.
			throw new DataException(ERROR_SAVING_ATTRIBUTE + attribute.getName(), ex);
		}
	}

	/**
	 * Applies only when the incoming attribute is tagged BENCHMARK, the stored tags for its name
	 * already include FUND_OF_FUND, and it has a date; then the attribute gains FUND_OF_FUND, so
	 * saveTags keeps it, and the fund-of-funds price for that benchmark and date is updated.
	 */
	private void appendTagIfFundOfFund(Attribute<?> attribute, IUserCredentials credentials) {
		if (attribute.getTags().contains(Tag.BENCHMARK)
				&& attributeTagMgr.getTags(attribute.getName()).contains(Tag.FUND_OF_FUND)
				&& (attribute.getDate() != null)) {

			attribute.addTag(Tag.FUND_OF_FUND);
			fundOfFundsManager.updatePriceAttributeForBenchmark(attribute.getName(), attribute.getDate(), credentials);
		}
	}

	/**
	 * Perform a loop over the set of attributes and save them, grouped by table configuration.
	 * @param attributes - The attribute set to add
	 * @param credentials - the user credentials
	 * @throws IllegalArgumentException - if any attribute in the set is null
	 * @throws DataException - if failed to save the attribute
	 */
	@Override
	public void saveSet(Set<? extends Attribute<?>> attributes, IUserCredentials credentials, EncryptionType encryption,
			Set<String> sparseAttributesNames) {
		// Empty input returns before any configuration lookup or write.
		if (attributes.isEmpty()) {
			return;
		}

		// Null members fail here with IllegalArgumentException; attributes mapped to an equal
		// configuration end up in one batch.
		SetMultimap<DataTableConfiguration, Attribute<?>> tableConfigurationMap = groupAttributesByTableConfiguration(
				attributes, credentials);
		// Composite-constituents configurations come first, so their batches are written before
		// any other configuration's.
		List<DataTableConfiguration> keySet = obtainOrderedList(tableConfigurationMap.keySet());

		for (DataTableConfiguration config : keySet) {
			Set<Attribute<?>> attributeSet = tableConfigurationMap.get(config);
			// Each batch must still share one date; that is checked inside the per-configuration
			// saveSet.
			saveSet(config, attributeSet, credentials, encryption, sparseAttributesNames);
		}
	}

	/**
	 * Derives one encryption type from the existing columns: every attribute must resolve to the
	 * same type, with new names counting as NONE, else IllegalArgumentException before anything is
	 * written. E.g. one encrypted existing column plus one new name fails. An empty set leaves the
	 * type null, which the next call never reads because it returns on empty input.
	 */
	public void saveSet(Set<? extends Attribute<?>> attributes, IUserCredentials credentials,
			Set<String> sparseAttributesNames) {
		EncryptionType type = null;

		for (Attribute<?> attribute : attributes) {
			EncryptionType temp = getCurrentEncryption(attribute.getName());

			if (type == null) {
				type = temp;
			} else {
				if (!type.equals(temp)) {
					throw new IllegalArgumentException("Invalid encryption for attribute set.");
				}
			}
		}

		saveSet(attributes, credentials, type, sparseAttributesNames);
	}

	/**
	 * Every attribute is checked for market-live assets before any attribute is saved.
	 */
	public void saveSetWithMarketAssetAliveCheck(Set<? extends Attribute<?>> attributes, IUserCredentials credentials,
			Set<String> sparseAttributesNames) {
		validateMarketAssetAlive(attributes);
		saveSet(attributes, credentials, sparseAttributesNames);
	}

	/**
	 * Convenience overload with no sparse columns.
	 */
	protected void saveSet(Set<? extends Attribute<?>> attributes, IUserCredentials credentials,
			EncryptionType encryption) {
		saveSet(attributes, credentials, encryption, Collections.<String> emptySet());
	}

	/**
	 * Saves into one given configuration with no sparse columns.
	 */
	void saveSet(final DataTableConfiguration tableConfig, final Set<? extends Attribute<?>> attributes,
			final IUserCredentials credentials, EncryptionType encryptions) {
		saveSet(tableConfig, attributes, credentials, encryptions, Collections.emptySet());
	}

	/**
	 * Saves same-date attributes into one configuration; sparseAttributesNames marks which new or
	 * updated columns are created as sparse.
	 */
	void saveSet(final DataTableConfiguration tableConfig, final Set<? extends Attribute<?>> attributes,
			final IUserCredentials credentials, EncryptionType encryption, Set<String> sparseAttributesNames) {

		// Empty input returns before the date check, which would otherwise have no date to return.
		if (attributes.isEmpty()) {
			return;
		}
		// Every attribute must carry one shared date; that date drives the alias check, the
		// occurrences and, under HIDE_VALUE_AND_MEMBERSHIP, the asset list.
		LocalDate date = validateAllAttributesShouldHaveTheSameDate(attributes);
		Set<String> names = getNames(attributes);
		// An alias on any of the names for that date rejects the whole batch with DataException
		// before any write.
		validateAttributesDoNotContainAlias(names, date, credentials);

		// Existing columns keyed by name; names missing here are new, get a column below, and are
		// then added to this same map, so later steps find a column for every name.
		Map<String, DataColumnDirectoryDTO> columns = dataColumnDirectoryManager.getDataColumnsByDisplayNames(names);

		// Tracks only benchmark-tagged attributes whose column existed before this save; each
		// starts with an empty date set, filled once values are written.
		final Map<String, SortedSet<LocalDate>> existentBenchmarksDates = getExistentBenchmarksWithEmptyDatesSets(
				attributes, columns.keySet());

		try {
			final Set<String> tables = Sets.newHashSet();

			// sort attributes in the set by name
			// TODO: Verify if this sort is really needed.
			SortedSet<Attribute<?>> attributesInOrder = sortAttributesByName(attributes);

			for (Attribute<?> attribute : attributesInOrder) {
				// The sparse flag only affects how createDataColumn creates or updates this name's
				// column.
				final boolean isSparse = sparseAttributesNames.contains(attribute.getName());
				final AttributeEntity entity = getAttributeEntity(attribute, encryption);
				// Passing the existing column, or null for a new name, makes this create or update
				// the column from the entity built with the batch encryption.
				final DataColumnDirectoryDTO dto = dataColumnDirectoryManager
						.createDataColumn(columns.get(attribute.getName()), tableConfig, entity, credentials, isSparse);

				tables.add(dto.getDataTableDisplayName());
				// Replaces the entry with the created or updated column so occurrences and table
				// grouping use the current descriptor.
				columns.put(attribute.getName(), dto);
			}

			Stopwatch timer = Stopwatch.createStarted();
			// Union of the assets that carry a value in any attribute of the batch, taken from
			// each attribute's keys.
			final Set<Asset> assets = getAllAssets(attributes);
			LOG.info("Time to retrieve assets from attributes: " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");

			// Reset and restart clear the elapsed time, so the next log line measures only the
			// asset save.
			timer.reset();
			timer.start();
			// Assets are saved before values referencing them are inserted.
			assetMgr.saveSet(assets, credentials);
			LOG.info("Time to save assets: " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");

			// Registers one occurrence per attribute, then writes the values grouped by physical
			// table.
			insertAttributeValuesMultipleColumns(attributes, columns, date, credentials, encryption);

			// Runs once all values are written; FUND_OF_FUND may be added before each attribute's
			// tags are saved.
			for (Attribute<?> attribute : attributes) {
				appendTagIfFundOfFund(attribute, credentials);

				attributeTagMgr.saveTags(attribute, credentials);
			}
			// A second pass, so identifiers and benchmark dates are handled only after every
			// attribute's tags are saved.
			for (Attribute<?> attribute : attributes) {
				if (attribute.getTags().contains(Tag.ASSET_IDENTIFIER)) {
					lastKnownIdentifierManager.saveLastKnownIdentifiers(attribute);
				}
				// All attributes share one date, so each tracked benchmark ends up with that
				// single date.
				if (existentBenchmarksDates.containsKey(attribute.getName())) {
					existentBenchmarksDates.get(attribute.getName()).add(attribute.getDate());
				}
			}

			// Each tracked benchmark is notified once with its collected dates; new benchmarks
			// were never tracked and are not notified.
			for (String benchmarkName : existentBenchmarksDates.keySet()) {
				analysisTaskHook.updateDependentAnalysisTasksForBenchmark(benchmarkName,
						existentBenchmarksDates.get(benchmarkName));
			}
		} catch (SQLException ex) {
			// SQL failures keep their own message after the prefix.
			throw new DataException(ERROR_SAVING_ATTRIBUTES + ex.getMessage(), ex);
		} catch (IOException ioe) {
			// IO failures from the multi-column insert are logged before being wrapped in
			// DataException.
			LOG.error(ioe.getMessage(), ioe);
			throw new DataException(ERROR_SAVING_ATTRIBUTES + ioe.getMessage(), ioe);
		}

	}

	/**
	 * Returns a mutable map from benchmark name to an empty sorted date set, for names tagged
	 * BENCHMARK that appear among the existing column names.
	 */
	private Map<String, SortedSet<LocalDate>> getExistentBenchmarksWithEmptyDatesSets(
			final Set<? extends Attribute<?>> attributes, final Set<String> existentAttributesNames) {
		final Map<String, SortedSet<LocalDate>> benchmarkDates = Maps.newHashMap();
		for (Attribute<?> attribute : attributes) {
			if (attribute.containsTag(Tag.BENCHMARK) && existentAttributesNames.contains(attribute.getName())) {
				benchmarkDates.put(attribute.getName(), Sets.<LocalDate> newTreeSet());
			}
		}
		return benchmarkDates;
	}

	/**
	 * TreeSet ordered only by name: two distinct attributes with equal names count as duplicates
	 * and only the first one added is kept.
	 */
	protected SortedSet<Attribute<?>> sortAttributesByName(Collection<? extends Attribute<?>> attributes) {

		SortedSet<Attribute<?>> attributesInOrder = Sets.newTreeSet(new Comparator<Attribute<?>>() {
			@Override
			public int compare(Attribute<?> o1, Attribute<?> o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		attributesInOrder.addAll(attributes);

		return attributesInOrder;
	}

	/**
	 * Plain hash set of names; order and duplicates do not matter to the lookups it feeds.
	 */
	protected Set<String> getNames(Set<? extends Attribute<?>> attributes) {
		Set<String> names = Sets.newHashSet();
		for (Attribute<?> attribute : attributes) {
			names.add(attribute.getName());
		}
		return names;
	}

	/***** Attribute Methods *****/

	/**
	 * Creates the column of a new attribute from its entity.
	 * @param attributeEntity - the attribute entity to create
	 * @param credentials - the user credentials
	 * @throws DataException - if failed to save the attribute
	 */
	public void createEntity(AttributeEntity attributeEntity, IUserCredentials credentials) {
		// Builds a value-less attribute of the entity's type only so the factory can choose the
		// table configuration, then creates the column from the entity.
		Attribute<?> attribute = resolveAttributeFromEntity(attributeEntity);
		DataTableConfiguration tableConfig = getDataTableConfiguration(credentials, attribute);
		dataColumnDirectoryManager.createEntity(tableConfig, attributeEntity, credentials);
	}

	public void updateEntity(AttributeEntity attributeEntity, IUserCredentials credentials) {

		// Updates the stored column properties from the entity; no table configuration is chosen
		// here.
		dataColumnDirectoryManager.updateAttributeEntity(attributeEntity, credentials);
	}

	/**
	 * Get basic information about the Attribute.
	 * @param attributeName - the attribute name to return
	 * @param credentials - the user credentials.
	 * @return - null if the attributeName does not exists.
	 */
	public AttributeEntity getAttributeEntity(String attributeName, IUserCredentials credentials) {
		// The inherited validator is passed along with the credentials for the lookup.
		return dataColumnDirectoryManager.getAttributeEntity(attributeName, validator, credentials);
	}

	public AuthorizedEntity<AttributeEntity> getAttributeAuthorizedEntity(String attributeName,
			IUserCredentials credentials) {
		// Same lookup as getAttributeEntity, returning the entity with the caller's authorization
		// attached.
		return dataColumnDirectoryManager.getAuthorizedAttributeEntity(attributeName, validator, credentials);
	}

	/**
	 *
	 * @param credentials - the user credentials.
	 * @return an empty Set if the no attribute is user allow to see/ or is there are no attributes in the system.
	 */
	public Set<AttributeEntity> getAttributeEntities(IUserCredentials credentials) {
		// Each of the next few listings asks the column directory for the ASSET_TYPES table types
		// with the caller's credentials.
		return dataColumnDirectoryManager.getAttributeEntities(DataTableType.ASSET_TYPES, credentials);
	}

	public Set<AttributeViewSummary> getAttributeViewSummaries(IUserCredentials credentials) {
		return dataColumnDirectoryManager.getAttributeViewSummaries(DataTableType.ASSET_TYPES, credentials);
	}

	public Multimap<String, AttributeEntity> getAttributeEntitiesByOwner(IUserCredentials credentials) {
		return dataColumnDirectoryManager.getAttributeEntitiesByOwner(DataTableType.ASSET_TYPES, credentials);
	}

	public Multimap<String, AttributeEntity> getAttributeEntitiesByGroup(IUserCredentials credentials) {
		return dataColumnDirectoryManager.getAttributeEntitiesByGroup(DataTableType.ASSET_TYPES, credentials);
	}

	public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(IUserCredentials credentials) {
		return dataColumnDirectoryManager.getAttributeAuthorizedEntities(DataTableType.ASSET_TYPES, credentials);
	}

	/**
	 * A null tag means no tag filter; otherwise only readable names carrying the tag are resolved.
	 */
	public Set<AttributeEntity> getAttributeEntities(Tag tag, IUserCredentials credentials) {
		if (tag == null) {
			return getAttributeEntities(credentials);
		}
		SortedSet<String> names = getNamesForTag(tag, credentials);
		return dataColumnDirectoryManager.getAttributeEntities(names, credentials);
	}

	public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag,
			IUserCredentials credentials) {
		if (tag == null) {
			return getAttributeAuthorizedEntities(credentials);
		}
		SortedSet<String> names = getNamesForTag(tag, credentials);
		return dataColumnDirectoryManager.getAttributeAuthorizedEntities(names, credentials);
	}

	/**
	 * With both names and a tag, only names both requested and tagged are resolved; e.g. names a
	 * and b with a tag covering b and c resolve only b. Null or empty names fall back to the
	 * tag-only listing.
	 */
	public Set<AttributeEntity> getAttributeEntities(Tag tag, Set<String> names, IUserCredentials credentials) {
		if (names == null || names.isEmpty()) {
			return getAttributeEntities(tag, credentials);
		}
		Set<String> namesToSearch = names;
		if (tag != null) {
			SortedSet<String> namesForTag = getNamesForTag(tag, credentials);
			// The intersection is a live view over the two sets, read once by the lookup below.
			namesToSearch = Sets.intersection(namesForTag, namesToSearch);
		}
		return dataColumnDirectoryManager.getAttributeEntities(namesToSearch, credentials);
	}

	public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Tag tag, Set<String> names,
			IUserCredentials credentials) {
		// Same name and tag narrowing as getAttributeEntities, returning authorized entities.
		if (names == null || names.isEmpty()) {
			return getAttributeAuthorizedEntities(tag, credentials);
		}
		Set<String> namesToSearch = names;
		if (tag != null) {
			SortedSet<String> namesForTag = getNamesForTag(tag, credentials);
			namesToSearch = Sets.intersection(namesForTag, namesToSearch);
		}
		return dataColumnDirectoryManager.getAttributeAuthorizedEntities(namesToSearch, credentials);
	}

	/**
	 * Inserting at index zero moves every composite-constituents configuration ahead of the rest;
	 * other configurations keep the set's iteration order, which a hash set does not fix.
	 */
	private List<DataTableConfiguration> obtainOrderedList(Set<DataTableConfiguration> set) {
		List<DataTableConfiguration> retVal = Lists.newArrayList();
		for (DataTableConfiguration config : set) {
			if (config instanceof CompositeConstituentsAssetDataTableConfiguration) {
				retVal.add(0, config);
			} else {
				retVal.add(config);
			}
		}
		return retVal;
	}

	@Override
	public void delete(String name, LocalDate date, IUserCredentials credentials) {

		// Checked before any removal, so an attribute used by a bucketized classification is left
		// fully intact.
		validateThereAreNoClassificationsUsingAttribute(name);

		try {
			// A null date removes the attribute for all dates; SQL failures become DataException
			// naming it.
			removeAttribute(name, date, credentials);
		} catch (SQLException ex) {
			throw new DataException("Error deleting attribute " + name, ex);
		}
	}

	/**
	 * Throws DataException listing every bucketized classification name that references the
	 * attribute, comma-joined.
	 */
	private void validateThereAreNoClassificationsUsingAttribute(String name) {
		SortedSet<String> names = classificationManager_.getBucketizedClassificationUsingAttributeName(name);
		if (!names.isEmpty()) {
			throw new DataException(
					" The bucketized classification(s) '" + StringUtils.join(names, ",") + "' depends on the portfolio '"
							+ name);
		}
	}

	/**
	 * Gets Attribute objects specified by attribute names set for the date
	 * @param names - list of attribute names
	 * @param date - the date used to retrieve the value
	 * @param credentials - the user credentials.
	 * @return - a set of Attribute. This will never be null, but it may be empty.
	 * @throws DataException - if failed to retrieve the attributes
	 */
	@Override
	public Set<Attribute<?>> getSet(Set<String> names, LocalDate date, Set<Asset> restrictSet,
			IUserCredentials credentials) {

		// A single date is read as the one-day range from that date to itself.
		return getSetByDateRange(names, date, date, restrictSet, credentials);
	}

	/**
	 * Narrows the request to the dates the attribute really has, empty if the caller cannot read
	 * it, then fetches from the first to the last of those dates. E.g. a January request with data
	 * on the 5th and 20th fetches the 5th through the 20th, day by day.
	 */
	public Set<Attribute<?>> getSet(final String name, LocalDate startDate, LocalDate endDate,
			final Set<Asset> restrictSet, final IUserCredentials credentials) {

		Preconditions.checkArgument(name != null, "Attribute name can not be null");
		SortedSet<LocalDate> attributeActualDateRange = getAttributeDateRange(name, startDate, endDate, credentials);

		// No readable occurrences in range yields an empty mutable set without further queries.
		if (attributeActualDateRange.isEmpty()) {
			return Sets.newHashSet();
		}
		return getSetByDateRange(Sets.newHashSet(name), attributeActualDateRange.first(),
				attributeActualDateRange.last(), restrictSet, credentials);
	}

	/**
	 * A null name set means every name the caller can read. Columns are resolved per day, each
	 * day's columns are read into attributes, and all days merge into one set.
	 */
	private Set<Attribute<?>> getSetByDateRange(final Set<String> names, LocalDate startDate, LocalDate endDate,
			final Set<Asset> restrictSet, final IUserCredentials credentials) {
		try {
			Set<String> namesToFetch = filterNamesToFetch(names, credentials);

			Multimap<LocalDate, DataColumnToFetch> columnsByDate = getDataColumns(namesToFetch, startDate, endDate,
					credentials);
			Set<Attribute<?>> attributes = new HashSet<>();

			for (LocalDate actualDate : columnsByDate.keySet()) {
				final Collection<DataColumnToFetch> dataColumns = columnsByDate.get(actualDate);

				final Set<Attribute<?>> attributesByDate = getAttributes(dataColumns, actualDate, restrictSet,
						credentials);
				attributes.addAll(attributesByDate);
			}

			return attributes;
		} catch (SQLException ex) {
			throw new DataException("SQL error retrieving attribute set", ex);
		}
	}

	/**
	 * For each day and name, builds the column to fetch; names with no column, rejected by the
	 * validator, or unreadable by the caller are skipped. Entries are keyed by the column's actual
	 * date, which differs from the requested day when an alias points to another date.
	 */
	private Multimap<LocalDate, DataColumnToFetch> getDataColumns(Set<String> namesToFetch, LocalDate startDate,
			LocalDate endDate, IUserCredentials credentials) {
		// Inclusive list of the days in the range.
		List<LocalDate> dates = getDatesBetween(startDate, endDate);
		// One directory lookup for all names, reused for every day.
		Map<String, DataColumnDirectoryDTO> dtosByName = getColumns(namesToFetch);

		Multimap<LocalDate, DataColumnToFetch> multimap = ArrayListMultimap.create();
		for (LocalDate date : dates) {
			for (String name : namesToFetch) {
				DataColumnDirectoryDTO dto = dtosByName.get(name);
				if (dto != null && validator.isValidName(dto)
						&& AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
					DataColumnToFetch column = getDataColumnToFetch(dto, date, credentials);
					multimap.put(column.getActualDate(), column);
				}
			}
		}
		return multimap;
	}

	/**
	 * Inclusive day list. Both bounds null gives an empty list and a null end gives just the
	 * start. E.g. Jan 30 to Feb 2: daysBetween is 3, plus 1 gives four days. A start after the end
	 * yields no days, because the count is zero or negative.
	 */
	private List<LocalDate> getDatesBetween(LocalDate startDate, LocalDate endDate) {

		List<LocalDate> dates = new ArrayList<>();

		if (startDate == null && endDate == null) {
			return dates;
		}

		if (endDate == null) {
			dates.add(startDate);
			return dates;
		}

		final int days = Days.daysBetween(startDate, endDate).getDays() + 1;
		for (int i = 0; i < days; i++) {
			final LocalDate d = startDate.withFieldAdded(DurationFieldType.days(), i);
			dates.add(d);
		}
		return dates;
	}

	private Map<String, DataColumnDirectoryDTO> getColumns(Set<String> names) {

		return dataColumnDirectoryManager.getDataColumnsByDisplayNames(names);
	}

	/**
	 * When the column has an alias for the date and the caller can read the alias column, values
	 * come from the alias column at the alias date while the wanted column and requested date are
	 * kept for the result. Otherwise, including an unreadable alias, the column is read as itself
	 * for the requested date.
	 */
	private DataColumnToFetch getDataColumnToFetch(DataColumnDirectoryDTO dto, LocalDate date,
			IUserCredentials credentials) {
		DataColumnAlias alias = dataColumnAliasMgr.getAliasColumn(dto, date, credentials);

		if (alias != null) {
			final DataColumnDirectoryDTO aliasDto = alias.getDataColumnDTO();
			if (AuthorizationUtils.userCanRead(aliasDto, credentials.getUser(), credentials.getGroups())) {
				return new DataColumnToFetch(aliasDto, dto, date, alias.getDate());
			}
		}
		return new DataColumnToFetch(dto, dto, date, date);
	}

	/**
	 * Keeps only columns whose actual column has an occurrence on the day, groups them by physical
	 * table, and reads each table in one batch. Asset and currency maps are loaded once per day
	 * and shared by every table.
	 */
	private Set<Attribute<?>> getAttributes(Collection<DataColumnToFetch> dataColumns, final LocalDate actualDate,
			final Set<Asset> restrictSet, final IUserCredentials credentials) throws SQLException {
		final Set<Attribute<?>> attributes = new HashSet<>();

		Collection<Integer> columnIds = getColumnIds(dataColumns);
		List<Integer> availableColumns = dataColumnOccurrenceMgr.hasOccurrenceById(columnIds, actualDate);
		Multimap<String, DataColumnToFetch> columnsByTable = groupColumnsByTableName(dataColumns, availableColumns);

		Map<String, Asset> assets = assetMgr.getMap();
		Map<Integer, Currency> currencies = currencyMgr.getIdMap();
		for (String tableName : columnsByTable.keySet()) {
			Collection<DataColumnToFetch> attributesByTable = columnsByTable.get(tableName);
			final SortedSet<Attribute<?>> batchSet = getBatchSet(attributesByTable, tableName, actualDate, restrictSet,
					credentials, assets, currencies);
			attributes.addAll(batchSet);
		}
		return attributes;
	}

	/**
	 * Ids of the actual columns, because occurrences are recorded on the column that holds the
	 * values.
	 */
	private Set<Integer> getColumnIds(Collection<DataColumnToFetch> dataColumns) {
		Set<Integer> columnIds = Sets.newHashSet();
		for (DataColumnToFetch dataColumnToFetch : dataColumns) {
			columnIds.add(dataColumnToFetch.getActualColumn().getDataColumnId());
		}
		return columnIds;
	}

	/**
	 * Groups by the actual column's table, so an aliased column is read from the alias column's
	 * table; columns absent from the available ids are dropped.
	 */
	private Multimap<String, DataColumnToFetch> groupColumnsByTableName(Collection<DataColumnToFetch> dataColumns,
			List<Integer> availableColumns) throws SQLException {
		Multimap<String, DataColumnToFetch> multimap = ArrayListMultimap.create();

		for (DataColumnToFetch dataColumnToFetch : dataColumns) {
			DataColumnDirectoryDTO dto = dataColumnToFetch.getActualColumn();
			if (availableColumns.contains(dto.getDataColumnId())) {
				multimap.put(dto.getDataTableName(), dataColumnToFetch);
			}
		}

		return multimap;
	}

	/**
	 * the method is used to request values from the table, so name of the table is the necessary parameter
	 * @param dataColumns
	 * @param tableName
	 * @return an empty Set if no attributes exists in the specified table
	 * @throws DataException
	 */
	private SortedSet<Attribute<?>> getBatchSet(Collection<DataColumnToFetch> dataColumns, String tableName,
			LocalDate actualDate, Set<Asset> restrictSet, IUserCredentials credentials, Map<String, Asset> assets,
			Map<Integer, Currency> currencies) throws SQLException {
		// Null arguments fail fast with NullPointerException before any query.
		Preconditions.checkNotNull(dataColumns);
		Preconditions.checkNotNull(tableName, "Table name is a required parameter (use DataTableDirectoryManager if unknown)");
		Preconditions.checkNotNull(actualDate, "Date is a required parameter");
		// The table name must contain the substring _asset_, otherwise IllegalArgumentException.
		Preconditions.checkArgument(tableName.contains("_asset_"), "Table name must relate to an asset (_asset_) table");

		Set<String> columnDisplayNames = Sets.newHashSet();
		Map<String, String> columnNameToCurrencyColumnNameMap = Maps.newHashMap();
		Map<String, String> columnDisplayNameToColumnNameMap = Maps.newHashMap();
		Set<DataColumnDirectoryDTO> dtos = Sets.newHashSet();
		Set<Integer> columnIds = Sets.newHashSet();

		// Column metadata comes from the actual column, while tag ids come from the wanted column,
		// so an aliased attribute keeps the tags of the attribute that was asked for.
		for (DataColumnToFetch dataColumnToFetch : dataColumns) {
			DataColumnDirectoryDTO actualColumn = dataColumnToFetch.getActualColumn();
			dtos.add(actualColumn);
			columnDisplayNames.add(actualColumn.getColumnDisplayName());
			columnNameToCurrencyColumnNameMap.put(actualColumn.getColumnName(), actualColumn.getCurrencyColumnName());
			columnDisplayNameToColumnNameMap.put(actualColumn.getColumnDisplayName(), actualColumn.getColumnName());
			final DataColumnDirectoryDTO dto = dataColumnToFetch.getWantedColumn();
			columnIds.add(dto.getDataColumnId());
		}
		// Get tags
		SetMultimap<String, Tag> allTags = attributeTagMgr.getTags(columnIds);

		// One query per table returns, per physical column name, the asset and raw value pairs for
		// the day; restrictSet and the preloaded asset and currency maps are passed along.
		Map<String, List<Pair<Asset, Object>>> columnNameToValuesMap = attributeValuesManager
				.getColumnNameToValuesMap(dtos, tableName, actualDate, restrictSet, assets, currencies);

		// Only logs when debug is enabled.
		logDebugInformation(dataColumns, tableName, actualDate, columnDisplayNames, columnNameToCurrencyColumnNameMap,
				columnDisplayNameToColumnNameMap, columnNameToValuesMap, credentials);

		// Turns the raw pairs into one typed attribute per column to fetch.
		return parseColumnValuesIntoAttributes(dataColumns, columnDisplayNameToColumnNameMap, columnNameToValuesMap,
				allTags, actualDate, credentials);
	}

	/**
	 * Returns at once unless debug logging is on, so none of the map lookups below run in normal
	 * operation.
	 */
	private void logDebugInformation(Collection<DataColumnToFetch> dataColumns, String tableName, LocalDate date,
			Set<String> columnDisplayNames, Map<String, String> columnNameToCurrencyColumnNameMap,
			Map<String, String> columnDisplayNameToColumnNameMap,
			Map<String, List<Pair<Asset, Object>>> columnNameToValuesMap, IUserCredentials credentials) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("DEBUG get batch set");
			LOG.debug("   tableName: " + tableName);
			LOG.debug("   date: " + date);
			LOG.debug("   username: " + credentials.getUsername());
			LOG.debug("   attributes size: " + dataColumns.size());

			for (String name : columnDisplayNames) {
				LOG.debug("     attributeName: " + name);
				LOG.debug("     dataColumnName: " + columnDisplayNameToColumnNameMap.get(name));
				LOG.debug("     currencyColumnName: "
						+ columnNameToCurrencyColumnNameMap.get(columnDisplayNameToColumnNameMap.get(name)));
				if (columnDisplayNameToColumnNameMap.get(name) != null) {
					LOG.debug("     valuesMapSize: "
							+ columnNameToValuesMap.get(columnDisplayNameToColumnNameMap.get(name)).size());
				} else {
					LOG.debug("     valuesMapSize: NULL");
				}

			}
		}
	}

	/**
	 * @param attributeNames
	 * @param credentials
	 * @return Set<String> in case parameter value is not null.
	 *         {@link com.teltavo.datacontroller.internal.manager.AttributeManager#getNames(IUserCredentials)} in case
	 *         parameter value is null.
	 */
	private Set<String> filterNamesToFetch(Set<String> attributeNames, IUserCredentials credentials) {
		// Null means all names the caller can read, through the annotated getNames; a non-null set
		// is used as given.
		if (attributeNames == null) {
			return getNames(credentials);
		}
		return attributeNames;
	}

	/**
	 * Returns one matching attribute or null when nothing is readable or present on the date.
	 */
	public Attribute<?> getAttribute(String attName, LocalDate date, Set<Asset> restrictSet,
			IUserCredentials credentials) {
		Set<String> namesToFetch = Sets.newHashSet(attName);
		Set<Attribute<?>> attributes = getSet(namesToFetch, date, restrictSet, credentials);
		return attributes.isEmpty() ? null : attributes.iterator().next();
	}

	public Attribute<?> getAttribute(String attName, LocalDate date, IUserCredentials credentials) {
		// A null restrict set is passed through to the value reads.
		return getAttribute(attName, date, null, credentials);
	}

	/**
	 * 
	 * @param attributeName - The attribute name to get the headers.
	 * @param startDate - the from date or -infinity
	 * @param endDate - the to date to or +infinity
	 * @param credentials - the user credentials.
	 * @return A set of headers; the headers include only the date and don't include the actual data.
	 */
	@Override
	public SortedSet<Attribute<?>> getHeaders(String attributeName, LocalDate startDate, LocalDate endDate,
			IUserCredentials credentials) {

		// A null name lists headers for every name the caller can read.
		if (attributeName != null) {
			return getHeadersForAttribute(attributeName, startDate, endDate, credentials);
		} else {
			return getHeadersForAllAttributes(startDate, endDate, credentials);
		}

	}

	/**
	 * 
	 * @param startDate
	 * @param endDate
	 * @param credentials
	 * @return a set of headers of all the attributes the user can read
	 */
	private SortedSet<Attribute<?>> getHeadersForAllAttributes(LocalDate startDate, LocalDate endDate,
			IUserCredentials credentials) {
		// Merges every readable name's headers into one set in the attributes' natural order.
		SortedSet<Attribute<?>> attributes = new TreeSet<>();
		Set<String> names = getNames(credentials);
		for (String name : names) {
			SortedSet<Attribute<?>> headers = getHeadersForAttribute(name, startDate, endDate, credentials);
			attributes.addAll(headers);
		}
		return attributes;
	}

	/**
	 * Headers are value-less attributes, one per occurrence date in range; SQL failures become
	 * DataException.
	 */
	protected SortedSet<Attribute<?>> getHeadersForAttribute(String attributeName, LocalDate startDate,
			LocalDate endDate, IUserCredentials credentials) {
		try {
			return getAttributeMap(attributeName, startDate, endDate, credentials);
		} catch (SQLException ex) {
			throw new DataException("Error getting attributes", ex);
		}

	}

	@Override
	public Attribute<?> getFromHeader(Attribute<?> attributeHeader, Set<Asset> restrictSet,
			IUserCredentials credentials) {
		// Re-reads the full values for the header's name and date.
		return getAttribute(attributeHeader.getName(), attributeHeader.getDate(), restrictSet, credentials);
	}

	/**
	 * Get all dates when an attribute was populated in the database.
	 * 
	 * @param credentials
	 * @return the dates present between the given dates
	 * @throws SQLException
	 * 
	 */
	@Override
	protected SortedSet<LocalDate> getAllDatesPresent(LocalDate startDate, LocalDate endDate,
			IUserCredentials credentials) throws SQLException {

		// Admins get the base implementation; other users only get occurrence dates of columns
		// they can read.
		if (credentials.getUser().isAdmin()) {
			return super.getAllDatesPresent(startDate, endDate, credentials);

		}

		SortedSet<String> names = getNames(credentials);

		return dataColumnOccurrenceMgr.getOccurrencesByColumnDisplayNames(names, startDate, endDate);

	}

	/**
	 * 
	 * @param tag - the tag of the attributes, must not be null
	 * @param startDate
	 * @param endDate
	 * @param credentials
	 * @return the headers of the attributes with the given tag
	 */
	@Override
	public SortedSet<Attribute<?>> getHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate,
			IUserCredentials credentials) {
		// Names come from the tag store with no permission filter; getHeaders then returns nothing
		// for names the caller cannot read, because getDTO yields null for them.
		SortedSet<Attribute<?>> attributes = new TreeSet<>();
		Set<String> attributeNames = attributeTagMgr.getNamesByTag(tag.getName(), DataTableType.ASSET_TYPES);
		for (String name : attributeNames) {
			SortedSet<Attribute<?>> headers = getHeaders(name, startDate, endDate, credentials);
			if (headers != null) {
				attributes.addAll(headers);
			}
		}
		return attributes;
	}

	@FilterNames
	@Override
	public SortedSet<String> getNames(IUserCredentials credentials) {
		// Delegates to the shared readable-names routine.
		return getNamesUserCanReadInternal(credentials);
	}

	/**
	 * Lists every ASSET_TYPES column summary and keeps the display names the caller can read,
	 * sorted.
	 */
	private SortedSet<String> getNamesUserCanReadInternal(IUserCredentials credentials) {
		List<DataColumnDirectorySummaryDTO> dtos;
		try {
			dtos = dataColumnDirectoryManager.getDataColumnNamesByTypeList(DataTableType.ASSET_TYPES);
		} catch (SQLException ex) {
			throw new DataException("Error getting attribute names", ex);
		}

		SortedSet<String> names = Sets.newTreeSet();
		for (DataColumnDirectorySummaryDTO dto : dtos) {
			if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
				names.add(dto.getColumnDisplayName());
			}
		}
		return names;
	}

	@FilterNames
	@Override
	public SortedSet<String> getActiveNames(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
		try {
			List<DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager
					.getActiveDataColumnsByTypeList(DataTableType.ASSET_TYPES, startDate, endDate);

			SortedSet<String> names = Sets.newTreeSet();
			for (DataColumnDirectoryDTO dto : dtos) {
				if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
					names.add(dto.getColumnDisplayName());
				}
			}
			return names;
		} catch (SQLException ex) {
			throw new DataException("Error getting attribute names", ex);
		}

	}

	@FilterNames
	@Override
	public SortedSet<String> getNamesForTag(Tag tag, IUserCredentials credentials) {
		// A null tag fails with IllegalArgumentException; the owner argument below is null.
		Preconditions.checkArgument(tag != null, "Tag cannot be null");
		try {
			final Set<DataColumnDirectorySummaryDTO> dtos = dataColumnDirectoryManager
					.getDataColumnSummaryByTagAndOwner(DataTableType.ASSET_TYPES, tag.getName(), null);
			return getUserCanReadNamesFromDTOs(dtos, credentials);
		} catch (SQLException e) {
			throw new DataException("Exception while getting names for tag", e);
		}
	}

	@Override
	@FilterNames
	public SortedSet<String> getActiveNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate,
			IUserCredentials credentials) {
		// Names tagged with the tag and active in the range, then narrowed to those the caller can
		// read.
		SortedSet<String> attributeNamesByTag = attributeTagMgr.getNamesByTag(tag.getName(),
				DataTableType.ASSET_TYPES, startDate, endDate);

		return getNamesUserCanRead(attributeNamesByTag, credentials);
	}

	@Override
	public Set<Tag> getTagsForName(String name, IUserCredentials credentials) {
		// Unreadable names yield an empty set rather than a permission error.
		if (!canRead(name, credentials)) {
			return Sets.<Tag> newHashSet();
		}

		return attributeTagMgr.getTags(name);
	}

	@FilterNames
	public SortedSet<String> getNamesForUnitType(UnitType unitType, IUserCredentials credentials) {
		try {
			final List<DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager.getDataColumnsByUnitType(unitType);
			SortedSet<String> attributeNames = new TreeSet<>();
			for (DataColumnDirectoryDTO dto : dtos) {
				if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())
						&& validator.isValidName(dto)) {
					attributeNames.add(dto.getColumnDisplayName());
				}
			}
			return attributeNames;
		} catch (SQLException ex) {
			throw new DataException("Error getting attribute names for unit type " + unitType.getName(), ex);
		}
	}

	/**
	 * Columns of the unit type owned by the user, narrowed to ASSET_TYPES tables and then to those
	 * the caller can read.
	 */
	private SortedSet<String> getNamesForUnitTypeAndOwner(UnitType unitType, String ownerUsername,
			IUserCredentials credentials) {
		final List<String> names = dataColumnDirectoryManager.getDataColumnsByUnitTypeAndOwner(unitType, ownerUsername);
		final Set<DataColumnDirectoryDTO> dtos = filterByTableTypes(DataTableType.ASSET_TYPES, names);
		return getUserCanReadNamesFromDTOs(dtos, credentials);
	}

	/**
	 * Every requested name gets an entry: the column's encryption type when readable, null when
	 * unreadable or when no column exists. A column the validator rejects throws
	 * IllegalArgumentException instead, so one bad name fails the whole call.
	 */
	public Map<String, EncryptionType> areEncrypted(Set<String> attributeNames, IUserCredentials credentials) {
		Map<String, EncryptionType> map = Maps.newHashMap();

		Map<String, DataColumnDirectoryDTO> dtos = getColumns(attributeNames);

		for (String name : attributeNames) {
			DataColumnDirectoryDTO dto = dtos.get(name);
			if (dto != null) {
				if (validator.isValidName(dto)) {
					if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
						map.put(name, EncryptionType.fromName(dto.getEncryptionTypeName()));
					} else {
						// user can't read!
						map.put(name, null);
					}
				} else {
					throw new IllegalArgumentException("[" + name + " ] is not a valid asset attribute");
				}
			} else {
				// if dto it's null, add it as null
				map.put(name, null);
			}
		}
		return map;
	}

	public EncryptionType isEncrypted(String attributeName, IUserCredentials credentials) {
		// Null when the name has no column or the caller cannot read it.
		Map<String, EncryptionType> map = areEncrypted(Sets.newHashSet(attributeName), credentials);
		return map.get(attributeName);
	}

	/**
	 * Returns an empty set when the caller cannot read the column; otherwise the distinct primary
	 * symbols stored in the column over the range are resolved to assets.
	 */
	public SortedSet<Asset> getAssets(String attributeName, LocalDate startDate, LocalDate endDate,
			IUserCredentials credentials) {
		SortedSet<Asset> assets;
		try {
			assets = Sets.newTreeSet();
			final DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(attributeName);

			if (!AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
				return assets;
			}

			if (validator.isValidName(dto)) {
				List<AssetDTO> assetDTOs = dataAssetColumnDAO.findAssetsInColumnByDateRange(dto, startDate, endDate);
				Set<String> assetSymbols = Sets.newHashSet();

				for (AssetDTO assetDTO : assetDTOs) {
					assetSymbols.add(assetDTO.getPrimarySymbol());
				}

				assets.addAll(assetMgr.getAssets(assetSymbols));
			} else {
				// Names the validator rejects fail with IllegalArgumentException, wrapped nowhere.
				throw new IllegalArgumentException("[" + attributeName + " ] is not a valid asset attribute");
			}
		} catch (SQLException ex) {
			throw new DataException("Error getting assets for attribute " + attributeName + " in the time range.", ex);
		}
		return assets;
	}

	/**
	 * Removes an attribute from the database, for the given date or for all dates if the date is null
	 *
	 * @param attributeName
	 */
	void removeAttribute(String attributeName, LocalDate date, IUserCredentials credentials) throws SQLException {
		// Checks run in order: name present, column exists, caller may write, and, with a date,
		// that date is an occurrence; each failure throws before anything is removed.
		if (attributeName == null) {
			throw new IllegalArgumentException("Attribute name cannot be null");
		}

		// make sure that attribute exist
		DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(attributeName);

		if (dto == null) {
			throw new IllegalArgumentException(String.format("Attribute %s does not exist in database", attributeName));
		}
		// make sure user can write to this column.
		validateUserCanWrite(dto, credentials);

		// and make sure that attribute exists for date
		Set<LocalDate> dates = dataColumnOccurrenceMgr.getOccurrencesByColumn(dto, null, null);
		// A null date skips this check and removes every date below.
		if (date != null && !dates.contains(date)) {
			throw new IllegalArgumentException(
					String.format("Attribute %s does not exist in database for date %s", attributeName, date));
		}

		CompositeAssetDTO compositeAssetDTO = null;

		SortedSet<Tag> tags = attributeTagMgr.getTags(attributeName);
		// Composite constituent attributes may be deleted only when also tagged CUSTOM_COMPOSITE;
		// otherwise DataException.
		if (tags.contains(Tag.COMPOSITE_CONSTITUENTS_ATTRIBUTE) && !tags.contains(Tag.CUSTOM_COMPOSITE)) {
			throw new DataException("Cannot delete a Non custom composite from the database.");
		}

		// Custom composites and funds of funds have a composite asset stored under this attribute
		// name; it is looked up now so its data can be removed with the attribute.
		if (tags.contains(Tag.CUSTOM_COMPOSITE) || tags.contains(Tag.FUND_OF_FUND)) {
			try {
				compositeAssetDTO = compositeAssetDAO.findByCompositionAttributeName(attributeName);
				LOG.info(
						"Deletion of a Portfolio in another Portfolio or a Custom Composite might takes sevaral minutes. "
								+ attributeName);
			} catch (SQLException e) {
				throw new DataException("Error retrieving Composite Asset in order to delete. ", e);
			}
		}

		// Replacing the date's values with an empty batch removes every stored value of this
		// attribute for that date; the occurrence and the aliases recorded for and with this name
		// on that date go next.
		if (date != null) {
			List<DataAssetColumnDTO<Object>> dataAssetColumnDTOs = Lists.<DataAssetColumnDTO<Object>> newArrayList();
			dataAssetColumnDAO.replaceBatch(attributeName, date, dataAssetColumnDTOs);
			dataColumnOccurrenceMgr.removeOccurrence(dto, date);
			dataColumnAliasMgr.deleteAliasFor(attributeName, date, credentials);
			dataColumnAliasMgr.deleteAliasWith(attributeName, date, credentials);

			if (tags.contains(Tag.CUSTOM_COMPOSITE) || tags.contains(Tag.FUND_OF_FUND)) {
				Set<LocalDate> customCompositeDates = Sets.newHashSet();
				customCompositeDates.add(date);
				// Blanks only this date's composite instance; instanceOnly true keeps the
				// composite asset itself.
				deleteComposite(
						AssetFactory.getCompositeAsset(compositeAssetDTO.getPrimarySymbol(),
								compositeAssetDTO.getConstituentsColumnDisplayName()),
						customCompositeDates, true, credentials);

				// When that date was the last occurrence, the composite asset is deleted too, with
				// an empty date set, so nothing more is blanked.
				if (dataColumnOccurrenceMgr.getOccurrencesByColumn(dto, null, null).isEmpty()) {
					deleteComposite(
							AssetFactory.getCompositeAsset(compositeAssetDTO.getPrimarySymbol(),
									compositeAssetDTO.getConstituentsColumnDisplayName()),
							Sets.<LocalDate> newHashSet(), false, credentials);
				}
			}

		} else {
			// Blanks every present date of the composite and deletes the composite asset in one
			// call.
			if (tags.contains(Tag.CUSTOM_COMPOSITE) || tags.contains(Tag.FUND_OF_FUND)) {
				// Read before removeAllOccurrences below; afterwards no dates would remain to
				// blank.
				Set<LocalDate> customCompositeDates = getDatesPresent(attributeName, null, null, credentials);
				deleteComposite(
						AssetFactory.getCompositeAsset(compositeAssetDTO.getPrimarySymbol(),
								compositeAssetDTO.getConstituentsColumnDisplayName()),
						customCompositeDates, false, credentials);
			}

			// Removes every occurrence of the name; aliases for all dates go next.
			dataColumnOccurrenceMgr.removeAllOccurrences(attributeName);
			// remove alias for all date-
			dataColumnAliasMgr.deleteAliasFor(attributeName, credentials);
			dataColumnAliasMgr.deleteAliasWith(attributeName, credentials);
		}

		// Re-read after the removals above to decide whether any date remains.
		dates = dataColumnOccurrenceMgr.getOccurrencesByColumn(dto, null, null);

		// Tags and the table column go only when no occurrence remains, so deleting the last date
		// on its own also drops the column.
		if (dates.isEmpty()) {
			attributeTagMgr.deleteTags(attributeName);
			dataColumnDirectoryManager.removeTableColumn(attributeName);
		}
	}

	/**
	 * Validations Regarding this composite asset will be done by the assetManager
	 * @param compositeAsset - The composite Asset to delete
	 * @param dates - The dates for which this composite asset will be deleted
	 * @param instanceOnly - If true dates must be provided and the specific composite instance will be deleted
	 * @param credentials - the user credentials,
	 * @throws SQLException
	 */
	private void deleteComposite(final CompositeAsset compositeAsset, final Set<LocalDate> dates,
			final boolean instanceOnly, IUserCredentials credentials) throws SQLException {
		// Update all de attributes that represent this composite with this date/s null values,
		// That way all the market and user attribute values will be deleted altogether.
		for (LocalDate compositeDate : dates) {
			// For each date, the composite asset's market price and description are set to null
			// with update-only saves.
			updateCompositeAttributeColumnsWithNull(compositeDate, compositeAsset, credentials);
		}

		// If there are no columns, the data for this composite is not retrieved, so I need to delete the assets for
		// those dates. Only assets not assignable to column
		cleanupRowIfAllColumnsAreEmpty(compositeAsset.getSymbol(), dates, DataTableType.MARKET_ASSET);
		// The same cleanup runs for user and identifier asset tables with the composite's symbol;
		// an empty date set cleans nothing.
		cleanupRowIfAllColumnsAreEmpty(compositeAsset.getSymbol(), dates, DataTableType.USER_ASSET);
		cleanupRowIfAllColumnsAreEmpty(compositeAsset.getSymbol(), dates, DataTableType.IDENTIFIER_ASSET);

		// Only a full delete removes the composite asset through the asset manager.
		if (!instanceOnly) {
			// Delete the composite asset row.
			assetMgr.deleteCompositeAsset(compositeAsset.getSymbol(), credentials);
		}
	}

	/**
	 * Reads each market attribute restricted to the composite asset, puts null for that asset and
	 * saves with updateOnly true and no encryption, so existing rows are updated instead of the
	 * date's values being replaced. Attributes absent for the date are skipped.
	 */
	private void updateCompositeAttributeColumnsWithNull(LocalDate compositeDate, CompositeAsset compositeAsset,
			IUserCredentials credentials) {
		Set<Asset> restrictSet = Sets.<Asset> newHashSet();
		restrictSet.add(compositeAsset);

		Attribute<?> priceAttr = getAttribute(MARKET_PREFIX + "Price", compositeDate,
				restrictSet, credentials);
		if (priceAttr != null) {
			priceAttr.put(compositeAsset, null);
			// update only the existing values
			save(priceAttr, true, credentials, EncryptionType.NONE);
		}

		Attribute<?> descriptionAttr = getAttribute(MARKET_PREFIX + "Description", compositeDate,
				restrictSet, credentials);
		if (descriptionAttr != null) {
			descriptionAttr.put(compositeAsset, null);
			// update only the existing values
			save(descriptionAttr, true, credentials, EncryptionType.NONE);
		}
	}

	/**
	 * For every table of the given type, collects its physical column names and asks the asset
	 * DAO, date by date, to clean the symbol's row in that table given those columns.
	 */
	public void cleanupRowIfAllColumnsAreEmpty(String primarySymbol, Set<LocalDate> dates, DataTableType tableType) {
		try {
			List<DataTableDirectoryDTO> tables = dataTableDirectoryManager.findAllByTableType(tableType);
			for (DataTableDirectoryDTO dataTableDirectoryDTO : tables) {
				final List<String> columnNames = Lists.<String> newArrayList();
				for (DataColumnDirectoryDTO dto : dataColumnDirectoryManager
						.getDataColumnsByTableDisplayName(dataTableDirectoryDTO.getTableDisplayName())) {
					columnNames.add(dto.getColumnName());
				}

				for (LocalDate date : dates) {
					assetDAO.cleanByPrimarySymbolDateAndTableName(primarySymbol, date, columnNames,
							dataTableDirectoryDTO.getTableName());
				}
			}
		} catch (SQLException e) {
			// Failures name the table type, not the symbol.
			throw new DataException("Error cleaning up tables of type:" + tableType, e);
		}
	}

	/**
	 * Null when the column is missing, rejected by the validator or unreadable, or when its unit
	 * type is in none of the three value families.
	 */
	Pair<Attribute<?>, EncryptionType> getSimpleAttributeHeaderPair(String name, IUserCredentials credentials)
			throws SQLException {
		final DataColumnDirectoryDTO dto = getDTO(name, credentials);

		return getSimpleAttributeHeaderFromDataColumnDirectoryDTO(dto);
	}

	/**
	 * Null unless the column exists, passes the validator and is readable by the caller.
	 */
	private DataColumnDirectoryDTO getDTO(String name, IUserCredentials credentials) {
		final DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(name);
		if (dto != null && validator.isValidName(dto)
				&& AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
			return dto;
		}
		return null;
	}

	/**
	 * Null for a missing or unreadable column; otherwise the type recorded on the column.
	 */
	EncryptionType getEncryptionType(DataColumnDirectoryDTO dto, IUserCredentials credentials) {
		if (dto == null) {
			return null;
		}

		if (!AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
			return null;
		}

		return EncryptionType.fromName(dto.getEncryptionTypeName());
	}

	/**
	 * Builds one attribute per wanted column and date, filled with the unencrypted values of the actual column.
	 */
	private SortedSet<Attribute<?>> parseColumnValuesIntoAttributes(Collection<DataColumnToFetch> dataColumns,
			Map<String, String> columnDisplayNameToColumnNameMap,
			Map<String, List<Pair<Asset, Object>>> columnNameToValuesMap, SetMultimap<String, Tag> allTags,
			LocalDate actualDate, IUserCredentials credentials) {

		// Create the standard attribute for each column supplied
		SortedSet<Attribute<?>> attributes = new TreeSet<>();
		// One attribute per column to fetch, typed and named after the wanted column.
		for (DataColumnToFetch dataColumn : dataColumns) {

			// The attribute comes from the wanted column and is dated to the wanted date, while
			// the encryption comes from the actual column that holds the values.
			Pair<Attribute<?>, EncryptionType> headerPair = createAttributeEncryptionPair(dataColumn, credentials);
			@SuppressWarnings("unchecked")
			Attribute<Object> attribute = (Attribute<Object>) headerPair.getLeft();
			boolean isEncrypted = headerPair.getRight() != EncryptionType.NONE;

			String actualColumnDisplayName = dataColumn.getActualColumn().getColumnDisplayName();
			// Values are found by the actual column's physical name, reached through its display
			// name.
			List<Pair<Asset, Object>> columnValueList = columnNameToValuesMap
					.get(columnDisplayNameToColumnNameMap.get(actualColumnDisplayName));

			// The cryptographer depends only on the encrypted flag and the unit type.
			ICryptographer cryptographer = CryptographerFactory.getCryptographer(isEncrypted, attribute.getUnitType());
			// and get values
			for (Pair<Asset, Object> p : columnValueList) {
				Asset asset = p.getLeft();
				// Decryption uses symbol, date and actual column display name, the same arguments
				// encrypt received on save, so an aliased value decodes under the alias column's
				// name.
				Object value = cryptographer.unencrypt(p.getRight(), asset.getSymbol(), actualDate,
						actualColumnDisplayName);
				// Null results are skipped, so assets without a value are absent from the
				// attribute.
				if (value != null) {
					attribute.put(asset, value);
				}
			}

			// Tags are looked up by the wanted attribute's name.
			attribute.setTags(allTags.get(attribute.getName()));
			attributes.add(attribute);
		}

		return attributes;
	}

	/**
	 * @param dataColumn - The data column to fetch
	 * @param credentials - The user credentials
	 * @return a pair of the attribute of the wanted column and the encryption type of the actual column.
	 */
	private Pair<Attribute<?>, EncryptionType> createAttributeEncryptionPair(DataColumnToFetch dataColumn,
			IUserCredentials credentials) {

		// Get the simple attribute header of the wanted column
		Pair<Attribute<?>, EncryptionType> wantedHeaderPair = getSimpleAttributeHeaderFromDataColumnDirectoryDTO(
				dataColumn.getWantedColumn());
		// Dating the header with the wanted date makes alias reads appear under the date that was
		// asked for; the wanted column's own encryption is discarded.
		wantedHeaderPair.getLeft().setDate(dataColumn.getWantedDate());

		EncryptionType actualEncryptionType = getEncryptionType(dataColumn.getActualColumn(), credentials);
		return Pair.of(wantedHeaderPair.getLeft(), actualEncryptionType);
	}

	/**
	 * Picks a Double, CurrencyValue or String attribute by unit type family, undated and untagged;
	 * a null descriptor or a unit type outside these families gives null.
	 */
	private Pair<Attribute<?>, EncryptionType> getSimpleAttributeHeaderFromDataColumnDirectoryDTO(
			DataColumnDirectoryDTO dto) {
		if (dto != null) {

			String name = dto.getColumnDisplayName();
			String desc = dto.getColumnDescription();
			final UnitType unitType = UnitType.fromName(dto.getUnitTypeName());
			EncryptionType encryption = EncryptionType.fromName(dto.getEncryptionTypeName());
			Attribute<?> attribute = null;
			if (UnitType.DOUBLE_UNITS.contains(unitType)) {
				attribute = Attribute.getDoubleInstance(name, desc, null, unitType, null, null);
			} else if (UnitType.CURRENCY_VALUE_UNITS.contains(unitType)) {
				attribute = Attribute.getCurrencyValueInstance(name, desc, null, unitType, null, null);
			} else if (UnitType.STRING_UNITS.contains(unitType)) {
				attribute = Attribute.getStringInstance(name, desc, null, unitType, null, null);
			} else {
				return null;
			}
			return Pair.of(attribute, encryption);
		}
		return null;
	}

	/**
	 * Groups all the attributes that are going to go into the same table configuration.
	 */
	private SetMultimap<DataTableConfiguration, Attribute<?>> groupAttributesByTableConfiguration(
			Set<? extends Attribute<?>> attributes, IUserCredentials credentials) {
		// Null members fail with IllegalArgumentException before any configuration is resolved for
		// the rest.
		SetMultimap<DataTableConfiguration, Attribute<?>> map = HashMultimap.create();
		for (Attribute<?> attribute : attributes) {
			if (attribute == null) {
				throw new IllegalArgumentException("Attribute set cannot contain a null");
			}
			DataTableConfiguration tableConfiguration = getDataTableConfiguration(credentials, attribute);
			map.put(tableConfiguration, attribute);
		}
		return map;
	}

	/**
	 * All the attributes to be saved must have the same date.
	 */
	private LocalDate validateAllAttributesShouldHaveTheSameDate(Set<? extends Attribute<?>> attributes) {
		// Compares each date with the previous one; dates D, D, E fail at the third attribute. A
		// single attribute returns its date with no comparison, and the returned date is the one
		// every attribute shares.
		LocalDate prevDate = null;
		LocalDate date = null;
		int i = 0;

		for (Attribute<?> attribute : attributes) {
			if (attribute == null) {
				throw new IllegalArgumentException("Attribute set cannot contain a null");
			}
			prevDate = date;
			date = attribute.getDate();
			if (i > 0 && !prevDate.equals(date)) {
				throw new IllegalArgumentException(
						"All the attributes to be saved should be for the same date (must have the same date)");
			}
			i++;
		}

		return date;
	}

	/**
	 * One query covers all names for the date; any alias rejects the batch.
	 */
	private void validateAttributesDoNotContainAlias(Set<String> names, LocalDate date, IUserCredentials credentials) {
		if (dataColumnAliasMgr.containAliases(names, date, credentials)) {
			throw new DataException(String.format("One of these attributes %s contains aliases for date %s", names, date));
		}
	}

	/**
	 * An alias is tolerated only when it points to the same name and the same date; an alias to
	 * another column or another date rejects the save with DataException.
	 */
	private void validateAttributeDoesNotContainAlias(Attribute<?> attribute, IUserCredentials credentials) {
		DataColumnAlias alias = dataColumnAliasMgr.getAliasColumn(attribute.getName(), attribute.getDate(), credentials);
		if (alias != null && (!alias.getDate().equals(attribute.getDate())
				|| !alias.getDataColumnDTO().getColumnDisplayName().equals(attribute.getName()))) {
			throw new DataException(String.format("Attribute %s contains alias %s for date %s", attribute.getName(),
					alias.getDataColumnDTO().getColumnDisplayName(), attribute.getDate()));
		}
	}

	/**
	 * An empty set when the column is missing, invalid or unreadable.
	 */
	private SortedSet<Attribute<?>> getAttributeMap(String attributeName, LocalDate startDate, LocalDate endDate,
			IUserCredentials credentials) throws SQLException {
		DataColumnDirectoryDTO dto = getDTO(attributeName, credentials);

		if (dto != null) {
			return getHeaderAttributes(dto, startDate, endDate);
		}
		return Sets.<Attribute<?>> newTreeSet();
	}

	/**
	 * One value-less header per occurrence date in range, each carrying the column's current tags
	 * and its name, description and unit type.
	 */
	private SortedSet<Attribute<?>> getHeaderAttributes(DataColumnDirectoryDTO dto, LocalDate startDate,
			LocalDate endDate) throws SQLException {
		SortedSet<Attribute<?>> attributes = Sets.newTreeSet();
		SortedSet<LocalDate> dates = dataColumnOccurrenceMgr.getOccurrencesByColumn(dto, startDate, endDate);

		Set<Tag> tags = attributeTagMgr.getTags(dto.getColumnDisplayName());

		Pair<Attribute<?>, EncryptionType> simpleAttributePair = getSimpleAttributeHeaderFromDataColumnDirectoryDTO(dto);
		Attribute<?> simpleAttributeHeader = simpleAttributePair.getKey();
		for (LocalDate date : dates) {
			Attribute<?> attr = buildTypedAttributeHeaderWithDate(simpleAttributeHeader.getName(),
					simpleAttributeHeader.getDescription(), date, tags, simpleAttributeHeader.getUnitType());

			attributes.add(attr);
		}

		return attributes;
	}

	/**
	 * HIDE_VALUE_AND_MEMBERSHIP gives every asset known on the date; any other type gives only the
	 * attribute's assets.
	 */
	private Set<Asset> createAssetDateRows(Attribute<?> attribute, EncryptionType encryption) {
		if (isHidingValueAndMembershipRequired(encryption)) {
			return getAllAssets(attribute.getDate());
		} else {
			return attribute.getAssets();
		}
	}

	/**
	 * Assets for the one-day range from the date to itself.
	 */
	private SortedSet<Asset> getAllAssets(LocalDate attDate) {
		return assetMgr.getAssets(attDate, attDate);
	}

	/**
	 * @param encryption
	 * @return Indicates if both value and membership should be hidden
	 */
	private boolean isHidingValueAndMembershipRequired(EncryptionType encryption) {
		return encryption == EncryptionType.HIDE_VALUE_AND_MEMBERSHIP;
	}

	/**
	 * Union of every attribute's assets that hold a value.
	 */
	private Set<Asset> getAllAssets(Set<? extends Attribute<?>> attributes) {
		Set<Asset> assets = new HashSet<>();
		for (Attribute<?> attribute : attributes) {
			assets.addAll(attribute.keySet());
		}
		return assets;
	}

	/**
	 * Occurrence first, then one DTO per asset, new currencies saved, and finally one batch update
	 * or replace.
	 */
	private void insertAttributeValues(DataColumnDirectoryDTO dto, // table info
			DataTableType tableType, // table configuration
			Attribute<?> attribute, // Data to insert
			Set<Asset> assets, boolean updateOnly, // update existing values or not
			boolean isEncrypted, IUserCredentials credentials) throws SQLException {
		// Register the date as an occurrence
		dataColumnOccurrenceMgr.addOccurrence(dto, attribute.getDate(), credentials);
		// Add DataAssetColumnDTOs for this tableType
		List<DataAssetColumnDTO<Object>> dataAssetColumnDTOs = new LinkedList<>();

		// Known currencies are read once and compared per value to find those to add.
		Set<Currency> currencies = currencyMgr.getSet();
		Set<Currency> currenciesToAdd = new HashSet<>();
		boolean isCurrencyValue = UnitType.CURRENCY_VALUE_UNITS.contains(attribute.getUnitType());
		boolean isStringValue = UnitType.STRING_UNITS.contains(attribute.getUnitType());
		// Encrypted strings get the longest value's length; see getMaxLength.
		int maxLength = getMaxLength(attribute, isEncrypted, isStringValue);

		// One cryptographer serves every asset of the attribute.
		ICryptographer cryptographer = CryptographerFactory.getCryptographer(isEncrypted, attribute.getUnitType());
		for (Asset asset : assets) {

			dataAssetColumnDTOs.add(mapAttributeAssetToDataAssetColumnDTO(attribute, dto, maxLength, asset, cryptographer));

			if (isCurrencyValue) {
				Object attrValue = attribute.get(asset);
				CurrencyValue cv = (CurrencyValue) attrValue;
				if (cv != null) {
					Currency currency = cv.getCurrency();
					if (!currencies.contains(currency)) {
						LOG.debug("Adding new currency to currenciesToAdd " + currency);
						currenciesToAdd.add(currency);
					}
				}
			}
		}

		// New currencies are saved before the values that reference them.
		currencyMgr.saveSet(currenciesToAdd, credentials);

		// With no assets no value batch runs, but the occurrence registered above remains.
		if (!dataAssetColumnDTOs.isEmpty()) {
			// Update changes existing rows; replace swaps out all of the attribute's values for
			// its date.
			if (updateOnly) {
				LOG.debug("Updating asset values");
				dataAssetColumnDAO.updateBatch(dataAssetColumnDTOs);
			} else {
				LOG.debug("Replacing asset values");
				dataAssetColumnDAO.replaceBatch(attribute.getName(), attribute.getDate(), dataAssetColumnDTOs);
			}

			LOG.debug("Asset values (" + dataAssetColumnDTOs.size() + ") are inserted to table " + tableType
					+ " for attribute " + attribute.getName());
		}
	}

	/**
	 * Longest string value for encrypted string attributes, at least 1; 1 for everything else.
	 * E.g. values "ab" and "abcd" give 4. The result is handed to encrypt for every value of the
	 * attribute.
	 */
	private int getMaxLength(Attribute<?> attribute, boolean isEncrypted, boolean isStringValue) {
		int maxLength = 1;
		if (isEncrypted && isStringValue) {
			for (String s : Attribute.cast(attribute, String.class).values()) {
				if (maxLength < s.length()) {
					maxLength = s.length();
				}
			}
		}
		return maxLength;
	}

	/**
	 * Builds one row for the attribute, date and asset; a null value yields null value and
	 * currency fields.
	 */
	private DataAssetColumnDTO<Object> mapAttributeAssetToDataAssetColumnDTO(Attribute<?> attribute,
			DataColumnDirectoryDTO columnDto, int maxLength, Asset asset, ICryptographer cryptographer)
					throws SQLException {
		DataAssetColumnDTO<Object> dto = new DataAssetColumnDTO<>();

		dto.setColumnDisplayName(attribute.getName());
		dto.setDate(attribute.getDate());
		dto.setPrimarySymbol(asset.getSymbol());
		dto.setAssetType(AssetUtil.getAssetType(asset));

		boolean isCurrencyValue = UnitType.CURRENCY_VALUE_UNITS.contains(attribute.getUnitType());

		Object attrValue = attribute.get(asset);
		if (attrValue == null) {
			dto.setValue(null);
			dto.setCurrencyValue(null);
			dto.setCurrencyDescription(null);
			return dto;
		}
		// Encryption keys on symbol, date and column display name, which the read path repeats
		// when decrypting.
		dto.setValue(cryptographer.encrypt(attrValue, asset.getSymbol(), attribute.getDate(),
				columnDto.getColumnDisplayName(), maxLength));

		// Currency id and description are stored beside the value and not encrypted.
		if (isCurrencyValue) {
			CurrencyValue cv = (CurrencyValue) attrValue;
			dto.setCurrencyValue(cv.getCurrency().getID());
			dto.setCurrencyDescription(cv.getCurrency().getDescription());
		}
		return dto;
	}

	/**
	 * Checks double, then string, then currency families; a unit type in none of them gives null.
	 */
	private Attribute<?> buildTypedAttributeHeaderWithDate(String name, String desc, LocalDate date, Set<Tag> tags,
			UnitType unitType) {
		Attribute<?> attribute = null;

		boolean isCurrencyValue = UnitType.CURRENCY_VALUE_UNITS.contains(unitType);
		boolean isDoubleValue = UnitType.DOUBLE_UNITS.contains(unitType);
		boolean isStringValue = UnitType.STRING_UNITS.contains(unitType);

		if (isDoubleValue) {
			attribute = Attribute.getDoubleInstance(name, desc, date, unitType, null, tags);
		} else if (isStringValue) {
			attribute = Attribute.getStringInstance(name, desc, date, unitType, null, tags);
		} else if (isCurrencyValue) {
			attribute = Attribute.getCurrencyValueInstance(name, desc, date, unitType, null, tags);
		}

		return attribute;
	}

	/**
	 * Registers one occurrence per attribute, then writes each physical table's attributes as one
	 * multi-column batch.
	 */
	private void insertAttributeValuesMultipleColumns(Set<? extends Attribute<?>> attributes,
			Map<String, DataColumnDirectoryDTO> columns, LocalDate date, IUserCredentials credentials,
			EncryptionType encryption) throws SQLException, IOException {
		LOG.debug("Total number attributes is: " + attributes.size());

		// Register the occurrence of each column
		for (Attribute<?> attribute : attributes) {
			LocalDate attDate = attribute.getDate();
			dataColumnOccurrenceMgr.addOccurrence(columns.get(attribute.getName()), attDate, credentials);
		}

		Set<Asset> allAssets = Sets.newHashSet();
		// Under HIDE_VALUE_AND_MEMBERSHIP every asset of the date is loaded once and reused for
		// every table.
		if (isHidingValueAndMembershipRequired(encryption)) {
			allAssets = getAllAssets(date);
		}

		// Split each attribute by tableName
		SetMultimap<String, Attribute<?>> attributesByTable = groupAttributesByTable(attributes, columns);

		// One insert call per table display name.
		for (String tableName : attributesByTable.keySet()) {
			Set<Attribute<?>> attributesPerTable = attributesByTable.get(tableName);

			// Otherwise a table's rows are the union of assets holding a value in any of its
			// attributes.
			Set<Asset> assetsForTable = getAllAssets(attributesPerTable);
			if (isHidingValueAndMembershipRequired(encryption)) {
				assetsForTable = allAssets;
			}

			attributeValuesManager.insertAttributeValuesMultipleColumns(attributesPerTable, columns, assetsForTable,
					date, credentials, encryption);
		}

		LOG.info("Attributes (" + attributes.size() + ") saved to database");
	}

	/**
	 * Relies on columns holding a descriptor for every name, which the batch saveSet guarantees
	 * before calling.
	 */
	private SetMultimap<String, Attribute<?>> groupAttributesByTable(Set<? extends Attribute<?>> attributes,
			Map<String, DataColumnDirectoryDTO> columns) {
		SetMultimap<String, Attribute<?>> retVal = HashMultimap.create();

		for (Attribute<?> attribute : attributes) {
			final DataColumnDirectoryDTO dcdDto = columns.get(attribute.getName());
			retVal.put(dcdDto.getDataTableDisplayName(), attribute);
		}
		return retVal;
	}

	/**
	 * Double and currency families map to their types; any other unit type becomes a String
	 * attribute, undated and without values.
	 */
	private Attribute<?> resolveAttributeFromEntity(AttributeEntity attEntity) {
		Attribute<?> attribute;
		if (UnitType.DOUBLE_UNITS.contains(attEntity.getUnitType())) {
			attribute = Attribute.getDoubleInstance(attEntity.getName(), attEntity.getDescription(), null,
					attEntity.getUnitType(), null, attEntity.getTags(), false);
		} else if (UnitType.CURRENCY_VALUE_UNITS.contains(attEntity.getUnitType())) {
			attribute = Attribute.getCurrencyValueInstance(attEntity.getName(), attEntity.getDescription(), null,
					attEntity.getUnitType(), null, attEntity.getTags(), false);
		} else {
			attribute = Attribute.getStringInstance(attEntity.getName(), attEntity.getDescription(), null,
					attEntity.getUnitType(), null, attEntity.getTags(), false);
		}
		return attribute;
	}

	/**
	 * TODO: We should cache the retrieved Tables data by key.
	 * @param attribute - the attribute (name) to save
	 * @param credentials - the user credentials
	 * @return the table configuration for the attribute
	 */
	private DataTableConfiguration getDataTableConfiguration(IUserCredentials credentials, final Attribute<?> attribute) {
		try {
			// The factory's SQLException becomes a DataException naming the attribute.
			return dataTableConfigurationFactory.getTableConfiguration(attribute, credentials);
		} catch (SQLException ex) {
			throw new DataException("Error creating attribute: " + attribute.getName(), ex);
		}
	}

	void validateUserCanWrite(String name, IUserCredentials credentials) {
		// Throws PermissionViolationException for a write action on the name when canWrite is
		// false.
		if (!canWrite(name, credentials)) {
			throw PermissionViolationException.unableToPerformAction(credentials.getUser().getUserName(),
					PermissionViolationException.Action.WRITE, name);
		}
	}

	void validateUserCanWrite(DataColumnDirectoryDTO dto, IUserCredentials credentials) {
		// Same check as the name overload, against a descriptor already loaded.
		if (!AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups())) {
			throw PermissionViolationException.unableToPerformAction(credentials.getUser().getUserName(),
					PermissionViolationException.Action.WRITE, dto.getColumnDisplayName());
		}
	}

	@FilterNames
	public Set<String> getNamesByTagAndOwner(Tag tag, String ownerUsername, IUserCredentials credentials) {
		// A null tag passes a null tag name through to the summary query.
		final String tagName = tag != null ? tag.getName() : null;
		try {
			final Set<DataColumnDirectorySummaryDTO> dtos = dataColumnDirectoryManager
					.getDataColumnSummaryByTagAndOwner(DataTableType.ASSET_TYPES, tagName, ownerUsername);

			return getUserCanReadNamesFromDTOs(dtos, credentials);
		} catch (SQLException e) {
			throw new DataException("Exception while getting names for tag and or owner", e);
		}
	}

	@FilterNames
	public Set<String> getNamesByUnitTypeAndOwner(UnitType type, String ownerUsername, IUserCredentials credentials) {
		// A unit type takes priority; otherwise the owner decides between all readable names and
		// the owner's readable names.
		if (type != null) {
			return getNamesForUnitTypeAndOwner(type, ownerUsername, credentials);
		}
		Set<String> names;
		if (ownerUsername == null) {
			names = getNamesUserCanReadInternal(credentials);
		} else {
			names = getNamesForOwner(ownerUsername, credentials);
		}
		return names;
	}

	private void validateIsAdmin(IUserCredentials credentials) {
		// Non-admins get PermissionViolationException.
		if (!credentials.getUser().isAdmin()) {
			throw PermissionViolationException.adminOnlyAction(credentials.getUser().getUserName());
		}
	}

	/**
	 * The owner's ASSET_TYPES columns, kept only where the caller can read them.
	 */
	private Set<String> getNamesForOwner(String ownercredentials, IUserCredentials credentials) {
		final Collection<DataColumnDirectorySummaryDTO> allForOwner = dataColumnDirectoryManager.getForOwner(ownercredentials,
				DataTableType.ASSET_TYPES);
		final Set<String> filteredNamesForOwner = Sets.newHashSet();
		for (DataColumnDirectorySummaryDTO dto : allForOwner) {
			if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
				filteredNamesForOwner.add(dto.getColumnDisplayName());
			}
		}
		return filteredNamesForOwner;
	}

	@FilterNames
	public SortedSet<String> getNamesVisibleToUser(String wantedUser, IUserCredentials credentials) {
		// Admin only; an unknown user yields an empty set, otherwise names are computed with that
		// user's own credentials, not the admin's.
		validateIsAdmin(credentials);
		final User user = userManager.findByUsername(wantedUser);
		if (user == null) { // user doesn't exists!
			return Sets.newTreeSet();
		}
		return getNamesUserCanReadInternal(userManager.getUserCredentials(wantedUser));
	}

	@FilterNames
	public SortedSet<String> getNamesVisibleToGroup(final String groupName, final IUserCredentials credentials) {
		// The group check runs before the admin check, so an unknown group fails with
		// IllegalArgumentException even for non-admins.
		Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
		validateIsAdmin(credentials);

		try {
			final List<DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager
					.getDataColumnsByTypeList(DataTableType.ASSET_TYPES);
			SortedSet<String> names = Sets.newTreeSet();
			for (DataColumnDirectoryDTO dto : dtos) {
				// Uses the group's read rights only; the caller's own permissions are not applied.
				if (AuthorizationUtils.groupCanRead(dto, groupName)) {
					names.add(dto.getColumnDisplayName());
				}
			}
			return names;
		} catch (SQLException ex) {
			throw new DataException("Error getting attribute names", ex);
		}

	}

	@FilterNames
	public SortedSet<String> getNamesByTagAndGroup(final String groupName, final Tag tag,
			final IUserCredentials credentials) {

		// Blank or unknown groups fail with IllegalArgumentException; a null tag means no tag
		// filter.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
		Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
		final String tagName = tag != null ? tag.getName() : null;
		final Set<DataColumnDirectorySummaryDTO> dtos;
		try {
			dtos = dataColumnDirectoryManager.getDataColumnSummaryByTagAndOwner(DataTableType.ASSET_TYPES, tagName,
					null);
		} catch (SQLException e) {
			throw new DataException("Exception while getting names for tag and or owner", e);
		}
		// Keeps summaries belonging to the group, then names the caller can read.
		return getUserCanReadNamesFromDTOs(GroupsHelper.getDtosThatBelongToGroup(groupName, dtos), credentials);
	}

	@FilterNames
	public SortedSet<String> getNamesByUnitTypeAndGroup(final String groupName, final UnitType unitType,
			final IUserCredentials credentials) {

		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
		Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");

		// Group names the caller can read, then intersected with readable names of the unit type
		// when one is given.
		SortedSet<String> names = getAttributesThatBelongToGroup(groupName, credentials);
		if (unitType != null) {
			names.retainAll(getNamesForUnitType(unitType, credentials));
		}
		return names;
	}

	private SortedSet<String> getAttributesThatBelongToGroup(final String groupName,
			final IUserCredentials credentials) {
		// The group check repeats here so this helper also guards its own callers.
		Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
		try {
			final List<DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager
					.getDataColumnsByTypeList(DataTableType.ASSET_TYPES);
			final Set<DataColumnDirectoryDTO> groupDtos = GroupsHelper.getDtosThatBelongToGroup(groupName, dtos);
			return getUserCanReadNamesFromDTOs(groupDtos, credentials);
		} catch (SQLException ex) {
			throw new DataException("Error getting attribute names", ex);
		}
	}

	public boolean canWrite(String attributeName, IUserCredentials credentials) {
		// The directory decides; a denial is only logged at debug level.
		final boolean canWrite = dataColumnDirectoryManager.canWrite(attributeName, credentials);
		if (!canWrite) {
			LOG.debug(String.format("User %s can't write attribute %s", credentials.getUsername(), attributeName));
		}
		return canWrite;
	}

	public boolean exists(String attributeName) {
		// Existence check by display name with no permission check.
		return dataColumnDirectoryManager.columnDisplayNameExists(attributeName);
	}

	public boolean canRead(String attributeName, IUserCredentials credentials) {
		// Mirrors canWrite: the directory decides and denials are logged at debug level.
		final boolean canRead = dataColumnDirectoryManager.canRead(attributeName, credentials);
		if (!canRead) {
			LOG.debug(String.format("User %s can't read attribute %s", credentials.getUsername(), attributeName));
		}
		return canRead;
	}

	/**
	 * Keeps names present in the directory that the caller can read; unknown names drop out.
	 */
	protected SortedSet<String> getNamesUserCanRead(Collection<String> filterNames, IUserCredentials credentials) {
		try {
			final List<DataColumnDirectorySummaryDTO> dtos = dataColumnDirectoryManager
					.getDataColumnNamesByNameList(filterNames);
			SortedSet<String> names = Sets.newTreeSet();
			for (DataColumnDirectorySummaryDTO dto : dtos) {
				if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
					names.add(dto.getColumnDisplayName());
				}
			}
			return names;
		} catch (SQLException ex) {
			throw new DataException("Error getting attribute names", ex);
		}
	}

	/**
	 * Uses a validator built for the given table types instead of the inherited one.
	 */
	protected Set<DataColumnDirectoryDTO> filterByTableTypes(List<DataTableType> tableTypes, Collection<String> names) {
		Set<DataColumnDirectoryDTO> filtered = Sets.newHashSet();

		Map<String, DataColumnDirectoryDTO> namesAndDtos = getDTOs(names);
		NameValidator validator = new NameValidator(tableTypes);
		for (Map.Entry<String, DataColumnDirectoryDTO> entry : namesAndDtos.entrySet()) {
			DataColumnDirectoryDTO dto = entry.getValue();
			if (validator.isValidName(dto)) {
				filtered.add(dto);
			}
		}

		return filtered;
	}

	/**
	 * Names that exist but are unreadable; unknown names map to null and are excluded.
	 */
	protected SortedSet<String> getNamesThatExistAndUserCannotRead(Collection<String> names,
			IUserCredentials credentials) {
		SortedSet<String> filtered = Sets.newTreeSet();

		Map<String, DataColumnDirectoryDTO> namesAndDTOs = getDTOs(names);

		for (Map.Entry<String, DataColumnDirectoryDTO> entry : namesAndDTOs.entrySet()) {
			DataColumnDirectoryDTO dto = entry.getValue();
			if (dto != null && !AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
				filtered.add(entry.getKey());
			}
		}
		return filtered;
	}

	/**
	 * Names whose descriptor the caller may write to.
	 */
	protected SortedSet<String> getNamesUserCanWrite(Collection<String> names, IUserCredentials credentials) {
		SortedSet<String> filtered = Sets.newTreeSet();

		Map<String, DataColumnDirectoryDTO> namesAndDTOs = getDTOs(names);

		for (Map.Entry<String, DataColumnDirectoryDTO> entry : namesAndDTOs.entrySet()) {
			DataColumnDirectoryDTO dto = entry.getValue();
			if (AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups())) {
				filtered.add(entry.getKey());
			}
		}

		return filtered;
	}

	/**
	 * Every requested name becomes a key, null when it has no column, so callers can tell unknown
	 * names apart.
	 */
	private Map<String, DataColumnDirectoryDTO> getDTOs(Collection<String> names) {
		Map<String, DataColumnDirectoryDTO> columns = dataColumnDirectoryManager.getDataColumnsByDisplayNames(names);
		for (String name : names) {
			if (!columns.containsKey(name)) {
				columns.put(name, null);
			}
		}
		return columns;
	}

	/**
	 * Get the date range of the attribute The adjusted min and max dates would be adjusted within the dates that the
	 * attribute
	 * actually exist
	 */
	public SortedSet<LocalDate> getAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate,
			IUserCredentials userCredentials) {
		// Unreadable names give an empty set without querying occurrences.
		if (canRead(name, userCredentials)) {
			try {
				return dataColumnOccurrenceMgr.getAttributeDateRange(name, minDate, maxDate);
			} catch (SQLException e) {
				throw new DataException("Error while trying to get date range for attribute: " + name, e);
			}
		}
		return Sets.newTreeSet();
	}

	/**
	 * Builds an entity from the attribute with the given encryption, independent of what is
	 * stored.
	 */
	private AttributeEntity getAttributeEntity(Attribute<?> attribute, EncryptionType encryptionType) {
		return new AttributeEntity(attribute.getName(), attribute.getDescription(), attribute.getUnitType(),
				attribute.getTags(), encryptionType);
	}

	/**
	 * New names have no column and default to NONE.
	 */
	private EncryptionType getCurrentEncryption(String name) {
		DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(name);

		if (dto == null) {
			return EncryptionType.NONE;
		}

		return EncryptionType.fromName(dto.getEncryptionTypeName());
	}

	@Override
	public SortedSet<String> filterNames(Set<String> names) {

		// Drops names tagged RMM_INTERNAL; the result is a new sorted copy, independent of the
		// input set.
		SortedSet<String> internalNames = attributeTagMgr.getNamesByTag(Tag.RMM_INTERNAL.getName());
		Sets.SetView<String> difference = Sets.difference(names, internalNames);

		return Sets.newTreeSet(difference);
	}

	public TimeSeries getTimeSeries(String attributeName, String symbol, LocalDate startDate, LocalDate endDate,
			IUserCredentials credentials) {
		// Null name or symbol fail with NullPointerException; unreadable attributes return null.
		Preconditions.checkNotNull(attributeName, "Attribute Name cannot be null.");
		Preconditions.checkNotNull(symbol, "Asset symbol cannot be null.");
		if (!canRead(attributeName, credentials)) {
			return null;
		}
		// A LinkedHashMap keeps the DAO's row order.
		Map<LocalDate, Object> timeSeriesMap = Maps.<LocalDate, Object> newLinkedHashMap();
		UnitType unitType = null;
		try {
			List<DataAssetColumnDTO<?>> dataAssetColumnDTOs = dataAssetColumnDAO.findTimeSeriesByAttributeNameAndAssetSymbol(attributeName,
					symbol, startDate, endDate);

			// A null DAO result returns null rather than an empty series.
			if (dataAssetColumnDTOs == null) {
				return null;
			}

			// Unit type and encryption come from the stored entity.
			AttributeEntity entity = getAttributeEntity(attributeName, credentials);
			unitType = entity.getUnitType();
			// Stored values of an encrypted attribute are read back through its cryptographer.
			ICryptographer cryptographer = CryptographerFactory.getCryptographer(
					entity.getEncryptionType() != EncryptionType.NONE, unitType);

			for (DataAssetColumnDTO<?> dto : dataAssetColumnDTOs) {
				Object value = cryptographer.unencrypt(dto.getValue(), symbol, dto.getDate(), attributeName);
				// Rows that decode to null are left out of the series.
				if (value == null) {
					continue;
				}
				String currencyVal = dto.getCurrencyValue();
				// With a currency the entry is a two-element list of the value and the stored
				// currency; otherwise the bare value.
				if (currencyVal == null || currencyVal.isEmpty()) {
					timeSeriesMap.put(dto.getDate(), value);
				} else {
					List<Object> currVal = new ArrayList<>();
					currVal.add(value);
					currVal.add(dto.getCurrencyValue());
					timeSeriesMap.put(dto.getDate(), currVal);
				}
			}
		} catch (SQLException e) {
			throw new DataException("Error retrieving time series for " + attributeName + " for symbol " + symbol, e);
		}
		return new TimeSeries(unitType, timeSeriesMap);
	}

	/**
	 * Keeps the display names of summaries the caller can read, sorted.
	 */
	private SortedSet<String> getUserCanReadNamesFromDTOs(final Set<? extends DataColumnDirectorySummaryDTO> dtos,
			IUserCredentials credentials) {
		final SortedSet<String> names = Sets.newTreeSet();
		for (DataColumnDirectorySummaryDTO dto : dtos) {
			if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
				names.add(dto.getColumnDisplayName());
			}
		}
		return names;
	}
}
