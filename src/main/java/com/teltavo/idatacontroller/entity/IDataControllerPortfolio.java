/*
 * Declares the storage and access-control contract for portfolios. Portfolios are read and saved
 * by name and LocalDate or through a header, alongside listings of entities, tags, date ranges and
 * names. A separate group covers AccessModel sharing and per-user read and write checks. Further
 * methods store per-portfolio defaults and user-supplied returns keyed by date, and produce a
 * reference-value time series from price, currency and exchange-rate attribute names.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.PortfolioDefaults;
import com.teltavo.model.account.PortfolioEntity;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.teltavo.model.view.PortfolioViewSummary;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public interface IDataControllerPortfolio extends IDataControllerContextAware {

    /**
     * Takes an AbstractPortfolio header, such as an element from getPortfolioHeaders, as the
     * lookup key.
     */
    AbstractPortfolio getPortfolio(AbstractPortfolio portfolioHeader);

    AbstractPortfolio getPortfolio(String name, LocalDate date);

    PortfolioEntity getPortfolioEntity(String name);

    Set<PortfolioEntity> getPortfolioEntities();

    SortedSet<LocalDate> getPortfolioDates(String portfolioName, LocalDate startDate, LocalDate endDate);

    /**
     * Returns a primitive boolean, unlike the boxed Boolean permission checks, so it can never
     * return null.
     */
    boolean portfolioExists(String name);

    SortedSet<AbstractPortfolio> getPortfolioHeaders(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<AbstractPortfolio> getPortfolioHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    Set<AbstractPortfolio> getFMPortfolioForModelName(String modelName, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getPortfolioNames();

    SortedSet<String> getPortfolioNamesForTag(Tag tag);

    PortfolioDefaults getPortfolioDefaults(String portfolioName);

    Set<Tag> getTagsForPortfolioName(String name);

    void savePortfolio(AbstractPortfolio portfolio);

    /**
     * The append flag is the only thing that separates this overload from the one-argument
     * savePortfolio.
     */
    void savePortfolio(AbstractPortfolio portfolio, boolean append);

    /**
     * There are three savePortfolioSet overloads: a bare set, a Map that pairs each portfolio with
     * an AccessModel, and a set tied to one portfolio name.
     */
    void savePortfolioSet(Set<? extends AbstractPortfolio> portfolios);

    void savePortfolioReferenceValues(Set<AbstractPortfolio> portfolios);

    void savePortfolioDefaults(String portfolioName, PortfolioDefaults portfolioDefaults);

    void deletePortfolioDefaults(String portfolioName);

    void deletePortfolio(String portfolioName, LocalDate date);

    void deletePortfolios(String portfolioName);

    void renamePortfolio(String oldName, String newName);

    String getHoldingsAttributeNameForPortfolio(String portfolioName);

    void createPortfolioEntity(PortfolioEntity entity);

    void createPortfolioEntity(PortfolioEntity portfolioEntity, AccessModel accessModel);

    /**
     * The boolean calc is passed along with the price, base currency and exchange-rate attribute
     * names; the result is AttributeTimeSeriesMetadata of CurrencyValue.
     */
    AttributeTimeSeriesMetadata<CurrencyValue> getReferenceValueTimeseriesForPortfolio(String portfolioName, String priceAttributeName, String baseCurrencyName, String exchangeRateAttributeName, boolean calc);

    AccessModel getPortfolioAccessModel(String portfolioName);

    void savePortfolioAccessModel(String portfolioName, AccessModel accessModel);

    SortedSet<String> getPortfoliosVisibleToUser(String userName);

    SortedSet<String> getPortfoliosVisibleToGroup(String groupName);

    SortedSet<String> getPortfolioNamesByTagAndGroup(String groupName, Tag tag);

    Map<String, AccessModel> getAccessModelForAllPortfolios();

    Set<String> getPortfolioNamesByTagAndOwner(Tag tag, String ownerUsername);

    Boolean userCanWritePortfolioAccessModel(String name);

    void savePortfolioSet(Map<? extends AbstractPortfolio, AccessModel> entities);

    Boolean userCanWritePortfolio(String name);

    Boolean userCanReadPortfolio(String name);

    SortedSet<LocalDate> getPortfolioDateRange(String name, LocalDate minDate, LocalDate maxDate);

    SortedSet<String> getActivePortfolioNames(LocalDate startDate, LocalDate endDate);

    SortedSet<String> getActivePortfolioNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    void savePortfolioSet(String portfolioName, Set<? extends AbstractPortfolio> portfolios);

    void createPortfolioForDate(AbstractPortfolio portfolio, LocalDate date);

    /**
     * User returns are read here, replaced with putPortfolioUserReturns and removed with
     * deletePortfolioUserReturns, each as one Map from LocalDate to Double per portfolio.
     */
    Map<LocalDate, Double> getPortfolioUserReturns(String portfolioName);

    void putPortfolioUserReturns(String portfolioName, Map<LocalDate, Double> userReturns);

    void deletePortfolioUserReturns(String portfolioName);

    AuthorizedEntity<PortfolioEntity> getPortfolioAuthorizedEntity(String name);

    /**
     * Plural counterpart of getPortfolioAuthorizedEntity, taking no filter.
     */
    Set<AuthorizedEntity<PortfolioEntity>> getPortfolioAuthorizedEntities();

    void updatePortfolioEntity(PortfolioEntity entity);

    Set<PortfolioViewSummary> getPortfolioViewSummaries();
}
