/*
 * Wraps another IDataControllerPortfolio and serves three portfolio reads through an
 * IModelObjectCache, passing every other call straight to the wrapped controller. Each cached read
 * gives the cache three things: a key built from the request, closures that load the portfolio and
 * its authorized entity from the wrapped controller, and the current user's credentials. The
 * wrapped controller holds the only context, and credentials are looked up through it, so
 * setContext must be called before any cached read. Saves, deletes, renames and permission checks
 * reach only the wrapped controller, and this class touches no cache entry for them.
 */
package com.teltavo.datacontroller.internal.cache.datacontroller;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerPortfolio;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.PortfolioDefaults;
import com.teltavo.model.account.PortfolioEntity;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.teltavo.model.view.PortfolioViewSummary;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public class CachingDataControllerPortfolio implements IDataControllerPortfolio {
    
    /**
     * The controller that does the real work for every method and also holds the context that
     * getCredentials reads.
     */
    private final IDataControllerPortfolio dc;
    /**
     * Used only by the two getPortfolio overloads and getPortfolioEntity, always through get calls
     * that carry loader closures, never written to directly here.
     */
    private final IModelObjectCache cache;

    public CachingDataControllerPortfolio(IDataControllerPortfolio dc, IModelObjectCache cache) {
        this.dc = dc;
        this.cache = cache;
    }
    
    @Override
    public void setContext(IDataControllerContext context) {
        dc.setContext(context);
    }
    
    @Override
    public IDataControllerContext getContext() {
        return dc.getContext();
    }

    /**
     * Returns the portfolio described by a header, keyed by CacheKey.create on the whole header.
     * The cache also receives a closure that loads the portfolio from the wrapped controller, a
     * closure that loads the authorized entity for the header's name, and the caller's
     * credentials.
     */
    public AbstractPortfolio getPortfolio(final AbstractPortfolio portfolioHeader) {
        // Checked first because both the key and the entity closure dereference the header
        // (getName), so a null header fails here with the message "portfolio header" instead of
        // deeper inside the cache call.
        Preconditions.checkNotNull(portfolioHeader, "portfolio header");
        return cache.getPortfolio(CacheKey.create(portfolioHeader),
                new RetrieveClosure<AbstractPortfolio>() {
                    // Invoked by the cache, not by this method. It captures the final header so
                    // the load uses exactly the request the key was built from.
                    public AbstractPortfolio retrieve() {
                        return dc.getPortfolio(portfolioHeader); 
                    }
                },
                new RetrieveEntityClosure(portfolioHeader.getName()), 
                getCredentials());
    }

    /**
     * Keyed by the name alone, and the entity closure is the loader, so a miss calls
     * getPortfolioAuthorizedEntity on the wrapped controller. Unlike the header overload of
     * getPortfolio, a null name is not checked here.
     */
    public PortfolioEntity getPortfolioEntity(String portfolioName) {
        return cache.getPortfolioEntity(CacheKey.create(portfolioName), new RetrieveEntityClosure(portfolioName), getCredentials());
    }

    /**
     * Not cached: every call reaches the wrapped controller.
     */
    public Set<PortfolioEntity> getPortfolioEntities() {
        return dc.getPortfolioEntities();
    }

    /**
     * Keyed by name and date together, so the same portfolio read for a month-end and for the
     * following day occupies two separate cache entries, while both share the entity closure built
     * from the name.
     */
    public AbstractPortfolio getPortfolio(final String portfolioName, final LocalDate date) {
        return cache.getPortfolio(CacheKey.create(portfolioName, date),
                new RetrieveClosure<AbstractPortfolio>() {
                    public AbstractPortfolio retrieve() {
                        return dc.getPortfolio(portfolioName, date);
                    }
                },
                new RetrieveEntityClosure(portfolioName), 
                getCredentials());
    }

    /**
     * Date and header listings below are not cached and are recomputed by the wrapped controller
     * on each call.
     */
    public SortedSet<LocalDate> getPortfolioDates(String portfolioName, LocalDate startDate, LocalDate endDate) {
        return dc.getPortfolioDates(portfolioName, startDate, endDate);
    }

    public SortedSet<AbstractPortfolio> getPortfolioHeaders(String portfolioName, LocalDate startDate, LocalDate endDate) {
        return dc.getPortfolioHeaders(portfolioName, startDate, endDate);
    }

    public SortedSet<AbstractPortfolio> getPortfolioHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
        return dc.getPortfolioHeadersForTag(tag, startDate, endDate);
    }

    public SortedSet<String> getPortfolioNames() {
        return dc.getPortfolioNames();
    }

    public boolean portfolioExists(String portfolioName) {
        return dc.portfolioExists(portfolioName);
    }

    public SortedSet<String> getPortfolioNamesForTag(Tag tag) {
        return dc.getPortfolioNamesForTag(tag);
    }

    public Set<Tag> getTagsForPortfolioName(String portfolioName) {
        return dc.getTagsForPortfolioName(portfolioName);
    }

    public AttributeTimeSeriesMetadata<CurrencyValue> getReferenceValueTimeseriesForPortfolio(
            String portfolioName, String attributeName, String baseUnit, String currencyAttribute, boolean calc) {
        return dc.getReferenceValueTimeseriesForPortfolio(portfolioName, attributeName, baseUnit, currencyAttribute, calc);
    }

    /**
     * Saving goes only to the wrapped controller. No cache entry for this portfolio is cleared or
     * updated by this class.
     */
    public void savePortfolio(AbstractPortfolio portfolio) {
        dc.savePortfolio(portfolio);
    }

    public void savePortfolio(AbstractPortfolio portfolio, boolean append) {
        dc.savePortfolio(portfolio, append);
    }

    public void savePortfolioSet(Set<? extends AbstractPortfolio> portfolios) {
        dc.savePortfolioSet(portfolios);
    }

    public void savePortfolioReferenceValues(Set<AbstractPortfolio> portfolios) {
        dc.savePortfolioReferenceValues(portfolios);
    }

    public void savePortfolioSet(Map<? extends AbstractPortfolio, AccessModel> portfolios) {
        dc.savePortfolioSet(portfolios);
    }

    /**
     * Deletion is delegated only; entries already cached for this name and date are left as they
     * are by this class.
     */
    public void deletePortfolio(String portfolioName, LocalDate date) {
        dc.deletePortfolio(portfolioName, date);
    }

    public void deletePortfolios(String portfolioName) {
        dc.deletePortfolios(portfolioName);
    }

    /**
     * Renaming is delegated only; cache keys built from the old name are not touched here.
     */
    public void renamePortfolio(String oldName, String newName) {
        dc.renamePortfolio(oldName, newName);
    }

    public PortfolioDefaults getPortfolioDefaults(String portfolioName) {
        return dc.getPortfolioDefaults(portfolioName);
    }

    public void savePortfolioDefaults(String portfolioName, PortfolioDefaults pd) {
        dc.savePortfolioDefaults(portfolioName, pd);
    }

    public String getHoldingsAttributeNameForPortfolio(String portfolioName) {
        return dc.getHoldingsAttributeNameForPortfolio(portfolioName);
    }

    public void createPortfolioEntity(PortfolioEntity portfolioEntity) {
        dc.createPortfolioEntity(portfolioEntity);
    }

    public void createPortfolioEntity(PortfolioEntity portfolioEntity, AccessModel sharingModel) {
        dc.createPortfolioEntity(portfolioEntity, sharingModel);
    }

    public void savePortfolioAccessModel(String portfolioName, AccessModel sharingModel) {
        dc.savePortfolioAccessModel(portfolioName, sharingModel);
    }

    /**
     * Access models are read fresh from the wrapped controller each time, not through the cache.
     */
    public AccessModel getPortfolioAccessModel(String portfolioName) {
        return dc.getPortfolioAccessModel(portfolioName);
    }

    public SortedSet<String> getPortfoliosVisibleToUser(String userName) {
        return dc.getPortfoliosVisibleToUser(userName);
    }

    public SortedSet<String> getPortfoliosVisibleToGroup(String groupName) {
        return dc.getPortfoliosVisibleToGroup(groupName);
    }

    public SortedSet<String> getPortfolioNamesByTagAndGroup(String group, Tag tag) {
        return dc.getPortfolioNamesByTagAndGroup(group, tag);
    }
    
    public Map<String, AccessModel> getAccessModelForAllPortfolios() {
        return dc.getAccessModelForAllPortfolios();
    }

    public Set<String> getPortfolioNamesByTagAndOwner(Tag tag, String userName) {
        return dc.getPortfolioNamesByTagAndOwner(tag, userName);
    }

    /**
     * The three permission checks are delegated uncached, so each answer comes from the wrapped
     * controller at call time.
     */
    public Boolean userCanWritePortfolio(String portfolioName) {
        return dc.userCanWritePortfolio(portfolioName);
    }

    public Boolean userCanWritePortfolioAccessModel(String portfolioName) {
        return dc.userCanWritePortfolioAccessModel(portfolioName);
    }

    public Boolean userCanReadPortfolio(String portfolioName) {
        return dc.userCanReadPortfolio(portfolioName);
    }

    public SortedSet<LocalDate> getPortfolioDateRange(String portfolioName, LocalDate minDate, LocalDate maxDate) {
        return dc.getPortfolioDateRange(portfolioName, minDate, maxDate);
    }

    public SortedSet<String> getActivePortfolioNames(LocalDate startDate, LocalDate endDate) {
        return dc.getActivePortfolioNames(startDate, endDate);
    }

    public SortedSet<String> getActivePortfolioNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
        return dc.getActivePortfolioNamesForTag(tag, startDate, endDate);
    }

    public void savePortfolioSet(String portfolioName, Set<? extends AbstractPortfolio> portfolios) {
        dc.savePortfolioSet(portfolioName, portfolios);
    }

    public void createPortfolioForDate(AbstractPortfolio portfolio, LocalDate date) {
        dc.createPortfolioForDate(portfolio, date);
    }

    public void deletePortfolioDefaults(String portfolioName) {
        dc.deletePortfolioDefaults(portfolioName);
    }

    public Map<LocalDate, Double> getPortfolioUserReturns(String name) {
        return dc.getPortfolioUserReturns(name);
    }

    public void putPortfolioUserReturns(String name, Map<LocalDate, Double> userReturns) {
        dc.putPortfolioUserReturns(name, userReturns);
    }

    public void deletePortfolioUserReturns(String name) {
        dc.deletePortfolioUserReturns(name);
    }
    
    // Loads the authorized portfolio entity from the delegate when the cache needs it.
    private class RetrieveEntityClosure implements RetrieveClosure<AuthorizedEntity<PortfolioEntity>> {

        /**
         * The portfolio name fixed at construction, so one closure always loads the same entity
         * however often the cache calls it.
         */
        private final String name;

        public RetrieveEntityClosure(String name) {
            this.name = name;
        }

        /**
         * Being an inner class, it reads dc of the enclosing wrapper, so the entity is loaded
         * through the same controller the wrapper was built with.
         */
        public AuthorizedEntity<PortfolioEntity> retrieve() {
            return dc.getPortfolioAuthorizedEntity(name);
        }
    }

    /**
     * Resolved on every cached read rather than stored, so a context changed through setContext
     * applies to the next read. If the wrapped controller has no context, this throws
     * NullPointerException.
     */
    private IUserCredentials getCredentials() {
        return getContext().getUserCredentials();
    }

    public Set<AbstractPortfolio> getFMPortfolioForModelName(String modelName, LocalDate startDate, LocalDate endDate) {
        return dc.getFMPortfolioForModelName(modelName, startDate, endDate);
    }

    public void updatePortfolioEntity(PortfolioEntity portfolioEntity) {
        dc.updatePortfolioEntity(portfolioEntity);
    }

    public Set<PortfolioViewSummary> getPortfolioViewSummaries() {
        return dc.getPortfolioViewSummaries();
    }

    /**
     * Uncached, although getPortfolioEntity reaches this same delegate method through the cache,
     * and then only on a miss.
     */
    public AuthorizedEntity<PortfolioEntity> getPortfolioAuthorizedEntity(String portfolioName) {
        return dc.getPortfolioAuthorizedEntity(portfolioName);
    }

    /**
     * Returns whatever set the wrapped controller builds; nothing from it is placed in the cache.
     */
    public Set<AuthorizedEntity<PortfolioEntity>> getPortfolioAuthorizedEntities() {
        return dc.getPortfolioAuthorizedEntities();
    }

}
