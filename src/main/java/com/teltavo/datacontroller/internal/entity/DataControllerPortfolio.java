/*
 * Serves portfolio reads and writes by validating arguments and delegating to PortfolioManager and
 * AccessModelManager, nearly always with the credentials from getContext(). These cover headers,
 * full portfolios by date, names, tags, defaults, access models, reference values and user
 * returns. A few methods add logic of their own. getPortfolio by name and date insists on a single
 * match, and createPortfolioForDate saves a re-dated deep copy. The map form of savePortfolioSet
 * checks access-model edit rights for every portfolio before writing anything.
 * getPortfolioUserReturns reads a returns time series through AttributeTimeSeriesMetadataManager
 * and converts its values to doubles.
 */
package com.teltavo.datacontroller.internal.entity;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.AccessModelManager;
import com.teltavo.datacontroller.internal.manager.AttributeTimeSeriesMetadataManager;
import com.teltavo.datacontroller.internal.manager.PortfolioManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerPortfolio;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.internal.AbstractDataController;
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
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.LocalDate;

@Transactional
public class DataControllerPortfolio extends AbstractDataController implements IDataControllerPortfolio {
    /**
     * Message used in the null checks on portfolio name arguments.
     */
    private static final String NAME_PARAM = "name";

    @Inject
    private PortfolioManager portfolioManager;

    /**
     * Handles access-model reads and writes and the per-portfolio edit-permission check that
     * guards the map form of savePortfolioSet.
     */
    @Inject
    private AccessModelManager accessModelManager;

    /**
     * Used only by getPortfolioUserReturns, to read the returns time series.
     */
    @Inject
    private AttributeTimeSeriesMetadataManager attrTSManager;

    @Override
    public AbstractPortfolio getPortfolio(AbstractPortfolio portfolioHeader) {
        // Only the header's presence is checked here; getFromHeader turns it into the portfolio
        // returned.
        checkNotNull(portfolioHeader, "portfolio header");
        return portfolioManager.getFromHeader(portfolioHeader, getContext().getUserCredentials());
    }

    @Override
    public AbstractPortfolio getPortfolio(String name, LocalDate date) {
        checkNotNull(name, NAME_PARAM);
        checkNotNull(date, "date");
        AbstractPortfolio portfolio = null;

        // Start and end are both the given date, so the query covers a single day; ResultType.FULL
        // asks for full portfolios rather than the headers that getPortfolioHeaders requests.
        final Set<AbstractPortfolio> set = portfolioManager.getSet(name, date, date, ResultType.FULL, getContext().getUserCredentials());

        // A null or empty result returns null rather than throwing, and exactly one match is
        // returned. Two or more, for example two portfolios named Core on the same date, throw
        // DataException.
        if (set != null && !set.isEmpty()) {
            if (set.size() != 1) {
                throw new DataException("Error, more than 1 portfolio found for name/date (" + name + " " + date + ") - possibly corrupt data.");
            }

            portfolio = set.iterator().next();
        }

        return portfolio;
    }

    @Override
    public PortfolioEntity getPortfolioEntity(String name) {
        Preconditions.checkNotNull(name, "Portfolio name cannot be null");
        return portfolioManager.getPortfolioEntity(name, getContext().getUserCredentials());
    }

    @Override
    public Set<PortfolioEntity> getPortfolioEntities() {
        return portfolioManager.getPortfolioEntities(getContext().getUserCredentials());
    }

    @Override
    public SortedSet<LocalDate> getPortfolioDates(@Nullable final String portfolioName, @Nullable final LocalDate startDate,
            @Nullable final LocalDate endDate) {
        // Name and both dates may be null; they go to the manager unchecked, and the manager
        // decides what a missing bound means.
        return portfolioManager.getDatesPresent(portfolioName, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public boolean portfolioExists(String name) {
        checkNotNull(name);
        // Unlike most lookups here, the existence check passes no credentials to the manager.
        return portfolioManager.portfolioExists(name);
    }

    @Override
    public SortedSet<AbstractPortfolio> getPortfolioHeaders(@Nullable final String name, @Nullable final LocalDate startDate,
            @Nullable final LocalDate endDate) {
        // Same manager query as getPortfolio(name, date), but over an optional date range and with
        // ResultType.HEADER, so only headers are requested.
        return portfolioManager.getSet(name, startDate, endDate, ResultType.HEADER, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<AbstractPortfolio> getPortfolioHeadersForTag(final Tag tag, @Nullable final LocalDate startDate, @Nullable final LocalDate endDate) {
        checkNotNull(tag, "tag");
        // The tag must be present; the date bounds may be null.
        return portfolioManager.getSetForTag(tag, startDate, endDate, ResultType.HEADER, getContext().getUserCredentials());
    }

    @Override
    public Set<AbstractPortfolio> getFMPortfolioForModelName(String modelName, @Nullable final LocalDate startDate, @Nullable final LocalDate endDate) {
        checkNotNull(modelName, "modelName");
        // Requests full portfolios (ResultType.FULL) for the model name over the optional date
        // range.
        return portfolioManager.getFMPortfolioSet(modelName, startDate, endDate, ResultType.FULL, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getPortfolioNames() {
        return portfolioManager.getNames(getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getPortfolioNamesForTag(final Tag tag) {
        checkNotNull(tag, "tag");
        return portfolioManager.getNamesForTag(tag, getContext().getUserCredentials());
    }

    @Override
    public PortfolioDefaults getPortfolioDefaults(String portfolioName) {
        checkNotNull(portfolioName);
        return portfolioManager.getPortfolioDefaults(portfolioName, getContext().getUserCredentials());
    }

    @Override
    public Set<Tag> getTagsForPortfolioName(final String name) {
        checkNotNull(name, NAME_PARAM);
        return portfolioManager.getTagsForName(name, getContext().getUserCredentials());
    }

    @Override
    public void savePortfolio(AbstractPortfolio portfolio) {
        // Delegates with append set to false.
        savePortfolio(portfolio, false);
    }

    @Override
    public void savePortfolio(AbstractPortfolio portfolio, boolean append) {
        checkNotNull(portfolio, "portfolio");
        // The append flag is forwarded to the manager untouched.
        portfolioManager.save(portfolio, getContext().getUserCredentials(), append);
    }

    @Override
    public void savePortfolioSet(Set<? extends AbstractPortfolio> portfolios) {
        checkNotNull(portfolios);
        portfolioManager.saveSet(portfolios, getContext().getUserCredentials());
    }

    @Override
    public void savePortfolioReferenceValues(Set<AbstractPortfolio> portfolios) {
        // No null check on the set here, unlike savePortfolioSet.
        portfolioManager.savePortfolioReferenceValues(portfolios, getContext().getUserCredentials());
    }

    @Override
    public void savePortfolioDefaults(String portfolioName, PortfolioDefaults portfolioDefaults) {
        checkNotNull(portfolioName);
        checkNotNull(portfolioDefaults);
        portfolioManager.savePortfolioDefaults(portfolioName, portfolioDefaults, getContext().getUserCredentials());
    }

    @Override
    public void deletePortfolioDefaults(String portfolioName) {
        checkNotNull(portfolioName);
        portfolioManager.deletePortfolioDefaults(portfolioName, getContext().getUserCredentials());
    }

    @Override
    public void deletePortfolio(String portfolioName, LocalDate date) {
        checkNotNull(portfolioName, NAME_PARAM);
        checkNotNull(date, "date");

        // Both name and date must be non-null; compare deletePortfolios, which sends null as the
        // date.
        portfolioManager.delete(portfolioName, date, getContext().getUserCredentials());
    }

    @Override
    public void deletePortfolios(String portfolioName) {
        checkNotNull(portfolioName, NAME_PARAM);

        // Same manager delete as deletePortfolio, but with null in place of a date.
        portfolioManager.delete(portfolioName, null, getContext().getUserCredentials());
    }

    @Override
    public void renamePortfolio(String oldName, String newName) {
        checkNotNull(oldName, "oldName");
        checkNotNull(newName, "newName");

        // Both names are checked only for null; the manager performs the rename itself.
        portfolioManager.rename(oldName, newName, getContext().getUserCredentials());
    }

    @Override
    public String getHoldingsAttributeNameForPortfolio(String portfolioName) {
        checkNotNull(portfolioName);
        return portfolioManager.getHoldingsAttributeNameForPortfolio(portfolioName, getContext().getUserCredentials());
    }

    @Override
    public void createPortfolioEntity(PortfolioEntity entity) {
        // Neither createPortfolioEntity overload checks the entity for null; this one passes no
        // AccessModel, the next one does.
        portfolioManager.createEntity(entity, getContext().getUserCredentials());
    }

    @Override
    public void createPortfolioEntity(PortfolioEntity portfolioEntity, AccessModel accessModel) {
        portfolioManager.createEntity(portfolioEntity, accessModel, getContext().getUserCredentials());
    }

    @Override
    public AttributeTimeSeriesMetadata<CurrencyValue> getReferenceValueTimeseriesForPortfolio(String portfolioName, String priceAttributeName,
            String baseCurrencyName, String exchangeRateAttributeName, boolean calc) {
        checkNotNull(portfolioName);
        // Only the portfolio name is checked; the attribute names, currency and calc flag pass
        // straight through.
        return portfolioManager.getReferenceValueTimeseriesForPortfolio(portfolioName, priceAttributeName, baseCurrencyName, exchangeRateAttributeName, calc,
                getContext().getUserCredentials());

    }

    @Override
    public AccessModel getPortfolioAccessModel(String portfolioName) {
        checkNotNull(portfolioName);
        // Access-model reads and writes go to AccessModelManager rather than PortfolioManager.
        return accessModelManager.getPortfolioAccessModel(portfolioName, getContext().getUserCredentials());
    }

    @Override
    public void savePortfolioAccessModel(String portfolioName, AccessModel accessModel) {
        checkNotNull(portfolioName);
        checkNotNull(accessModel);
        accessModelManager.savePortfolioAccessModel(portfolioName, accessModel, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getPortfoliosVisibleToUser(String userName) {
        checkNotNull(userName);
        return portfolioManager.getPortfoliosVisibleToUser(userName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getPortfoliosVisibleToGroup(String groupName) {
        checkNotNull(groupName);
        return portfolioManager.getPortfoliosVisibleToGroup(groupName, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getPortfolioNamesByTagAndGroup(String groupName, final Tag tag) {
        checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
        // Only the group name is validated, and it must be non-empty; the tag is forwarded without
        // a check.
        return portfolioManager.getNamesByTagAndGroup(groupName, tag, getContext().getUserCredentials());
    }

    @Override
    public Map<String, AccessModel> getAccessModelForAllPortfolios() {
        // Credentials are read once and used for both calls: first the portfolio names returned
        // for these credentials, then the access models for exactly those names.
        IUserCredentials credentials = getContext().getUserCredentials();
        final SortedSet<String> names = portfolioManager.getNames(credentials);

        return accessModelManager.getAllPortfoliosWithAccessModels(names, credentials);
    }

    @Override
    public Set<String> getPortfolioNamesByTagAndOwner(@Nullable final Tag tag, @Nullable final String ownerUsername) {
        // Both filters are nullable and forwarded as they are.
        return portfolioManager.getNamesByTagAndOwner(tag, ownerUsername, getContext().getUserCredentials());
    }

    @Override
    public Boolean userCanWritePortfolioAccessModel(String name) {
        // No null check; the name goes straight to the same permission check that
        // validateUserCanEditPortfolioAccessModel applies.
        return accessModelManager.userCanEditPortfolioAccessModel(name, getContext().getUserCredentials());
    }

    @Override
    public void savePortfolioSet(Map<? extends AbstractPortfolio, AccessModel> entities) {
        // Every permission check runs before any write, so if one portfolio fails,
        // PermissionViolationException is thrown and this call saves neither portfolios nor access
        // models.
        validateUserCanEditPortfolioAccessModel(entities.keySet(), getContext().getUserCredentials());

        // Portfolios are written first, then the whole map is handed to the access-model manager.
        portfolioManager.saveSet(entities.keySet(), getContext().getUserCredentials());
        accessModelManager.savePortfolioAccessModel(entities, getContext().getUserCredentials());
    }

    @Override
    public Boolean userCanWritePortfolio(String name) {
        checkNotNull(name);
        return portfolioManager.canWrite(name, getContext().getUserCredentials());
    }

    @Override
    public Boolean userCanReadPortfolio(String name) {
        // Unlike userCanWritePortfolio, the name is not checked for null.
        return portfolioManager.canRead(name, getContext().getUserCredentials());
    }

    /**
     * Walks the portfolios in set order and throws on the first whose access model the user may
     * not edit. The exception names the user, the CHANGE_ACCESS_MODEL action and that portfolio;
     * an empty set passes silently.
     */
    private void validateUserCanEditPortfolioAccessModel(Set<? extends AbstractPortfolio> portfolios, IUserCredentials credentials) {
        for (AbstractPortfolio portfolio : portfolios) {
            if (!accessModelManager.userCanEditPortfolioAccessModel(portfolio.getName(), credentials)) {
                throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.CHANGE_ACCESS_MODEL, portfolio.getName());
            }
        }
    }

    @Override
    public SortedSet<LocalDate> getPortfolioDateRange(String name, LocalDate minDate, LocalDate maxDate) {
        // checkArgument is used here, so a null name gives IllegalArgumentException rather than
        // the NullPointerException from checkNotNull elsewhere; the dates pass unchecked.
        checkArgument(name != null, "Portfolio name cannot be null.");
        return portfolioManager.getPortfolioDateRange(name, minDate, maxDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getActivePortfolioNames(LocalDate startDate, LocalDate endDate) {
        return portfolioManager.getActiveNames(startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getActivePortfolioNamesForTag(final Tag tag, final LocalDate startDate, final LocalDate endDate) {
        checkNotNull(tag, "tag");
        // The tag must be present; the date bounds are not checked.
        return portfolioManager.getActiveNamesForTag(tag, startDate, endDate, getContext().getUserCredentials());
    }

    @Override
    public void savePortfolioSet(String portfolioName, Set<? extends AbstractPortfolio> portfolios) {
        checkNotNull(portfolios);
        // Saves the set the same way as the single-argument savePortfolioSet.
        portfolioManager.saveSet(portfolios, getContext().getUserCredentials());
    }

    @Override
    public void createPortfolioForDate(final AbstractPortfolio portfolio, final LocalDate date) {
        // A copy dated on the given date is saved; the caller's portfolio keeps its own date.
        AbstractPortfolio dated = SerializationUtils.clone(portfolio);
        // Both the portfolio and its holdings get the new date. SerializationUtils.clone
        // deep-copies through serialization, so the holdings changed here belong to the copy, not
        // to the caller.
        dated.setDate(date);
        dated.getHoldings().setDate(date);
        portfolioManager.save(dated, getContext().getUserCredentials());
    }

    @Override
    public Map<LocalDate, Double> getPortfolioUserReturns(String portfolioName) {
        checkNotNull(portfolioName);
        // Going through this class's own method means the attribute-name lookup uses the caller's
        // credentials; a null attribute name then fails the next check with NullPointerException.
        String attributeName = getHoldingsAttributeNameForPortfolio(portfolioName);
        checkNotNull(attributeName);
        // The series is looked up by the fixed name "returns" together with the portfolio's
        // holdings attribute name.
        AttributeTimeSeriesMetadata<?> results = attrTSManager.getAttributeTimeSeriesMetadata("returns", attributeName);
        Map<LocalDate, Double> resultMap = null;
        // When no series is found the method returns null, not an empty map. Otherwise each date's
        // value becomes a Double via its toString, so a value printing as 0.0125 gives 0.0125, and
        // a value that does not print as a number throws NumberFormatException. The HashMap keeps
        // no date order.
        if (results != null) {
            resultMap = Maps.newHashMap();
            for (LocalDate date : results.getDates()) {
                resultMap.put(date, Double.valueOf(results.getValue(date).toString()));
            }
        }
        return resultMap;
    }

    @Override
    public void putPortfolioUserReturns(String portfolioName, Map<LocalDate, Double> userReturns) {
        checkNotNull(portfolioName);
        // Only the portfolio name is checked; the returns map goes to the manager as given.
        portfolioManager.savePorfolioUserReturns(portfolioName, userReturns, getContext().getUserCredentials());
    }

    @Override
    public void deletePortfolioUserReturns(String portfolioName) {
        checkNotNull(portfolioName);
        portfolioManager.deletePortfolioUserReturns(portfolioName, getContext().getUserCredentials());
    }

	@Override
	public AuthorizedEntity<PortfolioEntity> getPortfolioAuthorizedEntity(String name) {
        // Same null check as getPortfolioEntity, but the manager returns the entity wrapped in an
        // AuthorizedEntity.
        checkNotNull(name, "Portfolio name cannot be null");
		return portfolioManager.getPortfolioAuthorizedEntity(name, getContext().getUserCredentials());
	}

	@Override
	public Set<AuthorizedEntity<PortfolioEntity>> getPortfolioAuthorizedEntities() {
        return portfolioManager.getPortfolioAuthorizedEntities(getContext().getUserCredentials());
	}

	@Override
	public void updatePortfolioEntity(PortfolioEntity entity) {
        // The entity reaches the manager without a null check.
        portfolioManager.updateEntity(entity, getContext().getUserCredentials());		
	}

	@Override
	public Set<PortfolioViewSummary> getPortfolioViewSummaries() {
		return portfolioManager.getPortfolioViewSummaries(getContext().getUserCredentials());
	}
}
