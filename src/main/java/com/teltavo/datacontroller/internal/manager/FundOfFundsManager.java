package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.DataColumnDirectoryDAO;
import com.teltavo.dataaccess.dao.PortfolioDAO;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.tag.AttributeTagManager;
import com.teltavo.datacontroller.internal.manager.tag.PortfolioTagManager;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.CurrencyBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.utils.StringHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Set;
import java.util.SortedSet;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Turns a portfolio or benchmark into a composite asset priced at 1.0 on each of its dates. The
 * asset is tagged FUND_OF_FUND so getFunds recognises it.
 */
public class FundOfFundsManager {

    private static final Logger LOG = Logger.getLogger(FundOfFundsManager.class);

    /**
     * The price attribute name
     */
    private static final String MARKET_PRICE = "market.Price";

    /**
     * The default currency.
     */
    private static final String DEFAULT_CURRENCY = "USD";

    @Inject private AssetManager assetManager;
    @Inject private AttributeManager attributeManager;
    @Inject private PortfolioManager portfolioManager;
    @Inject private AttributeTagManager attributeTagManager;
    @Inject private PortfolioTagManager portfolioTagManager;
    @Inject private CurrencyManager currencyManager;
    @Inject private PortfolioDAO portfolioDAO;
    @Inject private DataColumnDirectoryDAO dataColumnDirectoryDAO;

    /**
     * Creates a composite from the specified portfolio.
     *
     * @param portfolioName - the portfolio name used to retrieve from creating the composite
     * @param credentials - user executing this load
     *
     * @throws DataException - if there is an issue creating a composite from the specified portfolio
     */
    public void createCompositeFromPortfolio(String portfolioName, IUserCredentials credentials) {

	// A null name fails here with a NullPointerException before anything is written.
	Preconditions.checkNotNull(portfolioName);

	try {

	    // The composite's symbol is the upper-cased name, while the lookups below still use the
	    // name exactly as given.
	    String portfolioNameUpper = portfolioName.toUpperCase();

	    // If an asset already has this symbol, nothing is changed and no exception is thrown; the
	    // call only logs and returns.
	    if (assetManager.getAsset(portfolioNameUpper) != null) {
		LOG.warn("Cannot convert portfolio " + portfolioNameUpper + " to a Composite. A Composite with the name exists.");
		return;
	    }

	    Asset portfolioAsset = AssetFactory.getCompositeAsset(portfolioNameUpper, portfolioName);
	    assetManager.save(portfolioAsset, credentials);

	    SortedSet<LocalDate> portfolioDates = portfolioManager.getDatesPresent(portfolioName, null, null, credentials);

	    for (LocalDate date : portfolioDates) {
		updatePriceAttributeForPortfolio(portfolioName, date, credentials);
	    }

	    SortedSet<Tag> portfoliotags = portfolioTagManager.getTags(portfolioName);
	    SortedSet<Tag> holdingstags = attributeTagManager.getTags(portfolioName);

	    // The tag goes on both the portfolio tags and the holdings attribute tags.
	    portfoliotags.add(Tag.FUND_OF_FUND);
	    holdingstags.add(Tag.FUND_OF_FUND);

	    portfolioTagManager.saveTags(portfolioName, portfoliotags, credentials);
	    attributeTagManager.saveTags(portfolioName, holdingstags, credentials);

	    // Both generation counters are raised only after the prices and tags have been saved.
	    portfolioDAO.increaseGeneration(portfolioName, credentials.getUsername());
	    dataColumnDirectoryDAO.increaseGeneration(portfolioName, credentials.getUsername());

	} catch (SQLException e) {
	    throw new DataException("Error creating composition from portfolio " + portfolioName, e);
	}
    }

    /**
     * Creates a composite from the specified benchmark.
     *
     * @param benchmarkName - the benchmark name used to retrieve from creating the composite
     * @param credentials - user executing this load
     *
     * @throws DataException - if there is an issue creating a composite from the specified benchmark
     */
    public void createCompositeFromBenchmark(String benchmarkName, IUserCredentials credentials) {

	Preconditions.checkNotNull(benchmarkName);

	try {

	    String benchmarkNameUpper = benchmarkName.toUpperCase();

	    if (assetManager.getAsset(benchmarkNameUpper) != null) {
		LOG.warn("Cannot convert benchmark " + benchmarkNameUpper + " to a Composite. A Composite with the name exists.");
		return;
	    }

	    Asset benchmarkAsset = AssetFactory.getCompositeAsset(benchmarkNameUpper, benchmarkName);
	    assetManager.save(benchmarkAsset, credentials);

	    SortedSet<LocalDate> attributeDates = attributeManager.getDatesPresent(benchmarkName, null, null, credentials);

	    Set<Asset> restrictSet = Sets.newHashSet();
	    restrictSet.add(benchmarkAsset);

	    for (LocalDate date : attributeDates) {
		updatePriceAttributeForBenchmark(benchmarkName, date, credentials);
	    }

	    // Benchmarks get the tag only on attribute tags, and only the column-directory generation
	    // is raised.
	    SortedSet<Tag> holdingstags = attributeTagManager.getTags(benchmarkName);
	    holdingstags.add(Tag.FUND_OF_FUND);
	    attributeTagManager.saveTags(benchmarkName, holdingstags, credentials);
	    dataColumnDirectoryDAO.increaseGeneration(benchmarkName, credentials.getUsername());

	} catch (SQLException e) {
	    throw new DataException("Error creating composition from benchmark " + benchmarkName, e);
	}
    }

    /**
     * Updates the price for the specified portfolio.
     *
     * @param portfolioName - name of the portfolio to update
     * @param credentials - user credentials executing this update
     */
    protected void updatePriceAttributeForPortfolio(String portfolioName, LocalDate date, IUserCredentials credentials) {

	// The upper-cased first argument matches the symbol used when the composite was created, so
	// the price lands on that asset.
	CompositeAsset portfolioAsset = AssetFactory.getCompositeAsset(portfolioName.toUpperCase(), portfolioName.toUpperCase());
	Set<Asset> restrictSet = Sets.newHashSet(portfolioAsset);

	// The market.Price attribute is read as CurrencyValue values, restricted to this one
	// composite.
	Attribute<CurrencyValue> priceAttr = (Attribute<CurrencyValue>) attributeManager.getAttribute(MARKET_PRICE, date, restrictSet, credentials);

	priceAttr.put(portfolioAsset, getPriceValue(portfolioName, date, credentials));

	attributeManager.save(priceAttr, true, credentials, EncryptionType.NONE);
    }

    /**
     * Updates the price for the specified benchmark.
     *
     * @param benchmarkName - name of the benchmark to update
     * @param credentials - user credentials executing this update
     */
    protected void updatePriceAttributeForBenchmark(String benchmarkName, LocalDate date, IUserCredentials credentials) {

	CompositeAsset benchmarkAsset = AssetFactory.getCompositeAsset(benchmarkName.toUpperCase(), benchmarkName.toUpperCase());
	Set<Asset> restrictSet = Sets.newHashSet(benchmarkAsset);

	Attribute<CurrencyValue> priceAttr = (Attribute<CurrencyValue>) attributeManager.getAttribute(MARKET_PRICE, date, restrictSet, credentials);

	// Benchmark composites are always priced at 1.0 USD, whatever the date.
	priceAttr.put(benchmarkAsset, new CurrencyValue(currencyManager.get(DEFAULT_CURRENCY), 1.0));

	attributeManager.save(priceAttr, true, credentials, EncryptionType.NONE);
    }

    /**
     * Gets the CurrencyValue for the specified portfolio.
     *
     * @param portfolioName - name of the portfolio to retrieve
     * @param date - the date to retrieve the currency value
     * @param credentials - user that is requesting to retrieve the currency value for the portfolio
     *
     * @return CurrencyValue for the specified portfolio
     */
    private CurrencyValue getPriceValue(String portfolioName, LocalDate date, IUserCredentials credentials) {

	// The currency comes from the portfolio on its first date in sorted order, not on the date
	// argument. The price is always 1.0 in that currency.
	Set<LocalDate> portfolioDates = portfolioManager.getDatesPresent(portfolioName, null, null, credentials);

	if (!portfolioDates.isEmpty()) {

	    Set<AbstractPortfolio> portfolios = portfolioManager.getSet(portfolioName, portfolioDates.iterator().next(), portfolioDates.iterator().next(), ResultType.FULL, credentials);
	    AbstractPortfolio portfolio = portfolios.iterator().next();

	    if (portfolio instanceof CurrencyBasedPortfolio) {
		Currency currency = ((CurrencyBasedPortfolio) portfolio).getPortfolioCurrency();
		return new CurrencyValue(currency, 1.0);
	    }
	}

	// This USD fallback covers a portfolio with no dates and one that is not currency based.
	return new CurrencyValue(currencyManager.get(DEFAULT_CURRENCY), 1.0);
    }

    /**
     * Looks through the 'assets' set and returns a set of those assets which are part of 'fundOfFunds' group (tag attached)
     *
     * @param assets set of assets to look through
     * @return set of assets belonging to FundOfFunds (subset of 'assets')
     */
    public Set<CompositeAsset> getFunds(Set<Asset> assets, IUserCredentials credentials) {
	// Matching is case-insensitive, because both the tagged names and the symbols are upper-cased.
	Set<String> fundsNames = StringHelper.toUpperCase(attributeManager.getNamesForTag(Tag.FUND_OF_FUND, credentials));
	Set<CompositeAsset> funds = Sets.newHashSet();
	for (Asset asset : assets) {
	    String assetNameUppercase = asset.getSymbol().toUpperCase();
	    if (fundsNames.contains(assetNameUppercase)) {
		// A tagged asset that is not a CompositeAsset makes this cast throw ClassCastException.
		funds.add((CompositeAsset) asset);
	    }
	}

	return funds;
    }
}
