/*
 * Gives transactional access to dated currency attributes and to their names, tags and attribute
 * entities. Each method checks its arguments and passes the request to the injected currency
 * attribute manager, together with the caller's user credentials from the inherited context. Reads
 * choose a ResultType: FULL returns complete attributes and HEADER returns header-only listings.
 * The entity-set overloads fill in a null tag, so every entity-set lookup ends in one of two
 * manager calls.
 */
package com.teltavo.datacontroller.internal.entity;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.CurrencyAttributeManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerCurrencyAttribute;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.view.CurrencyAttributeViewSummary;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

@Transactional
public class DataControllerCurrencyAttribute extends AbstractDataController implements IDataControllerCurrencyAttribute {

	@Inject
	private CurrencyAttributeManager currencyAttributeManager;

	@Override
	public CurrencyAttribute getCurrencyAttribute(CurrencyAttribute attributeHeader) {
		checkNotNull(attributeHeader, "attributeHeader");
		return currencyAttributeManager.getFromHeader(attributeHeader, getContext().getUserCredentials());
	}

	@Override
	public CurrencyAttribute getCurrencyAttribute(String name, LocalDate date) {
		checkNotNull(name, "name");
		checkNotNull(date, "date");
		// Uses the one date as both the start and the end of the range and asks for FULL results,
		// so the set holds what the manager finds for that single day.
		SortedSet<CurrencyAttribute> set = currencyAttributeManager.getSet(name, date, date, ResultType.FULL,
				getContext().getUserCredentials());
		// An empty set gives null instead of an exception, so callers must test the result;
		// otherwise the first element in the set's sort order is returned.
		if (!set.isEmpty())
			return set.first();
		return null;
	}

	@Override
	public Set<CurrencyAttribute> getCurrencyAttributes(String name, LocalDate startDate, LocalDate endDate) {
		// Only the name is checked, with checkArgument, so a null name raises
		// IllegalArgumentException; both dates go to the manager unchecked and may be null.
		checkArgument(name != null, "Currency attribute name can not be null");
		SortedSet<CurrencyAttribute> set = currencyAttributeManager.getSet(name, startDate, endDate, ResultType.FULL,
				getContext().getUserCredentials());
		// The manager's sorted set is returned as it is, typed only as a plain Set.
		return set;
	}

	@Override
	public SortedSet<CurrencyAttribute> getCurrencyAttributeHeadersForTag(Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		checkNotNull(tag, "tag");
		// Only the tag is required; the null-able dates pass through unchanged, and HEADER asks
		// for header-only attributes.
		return currencyAttributeManager.getSetForTag(tag, startDate, endDate, ResultType.HEADER, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<CurrencyAttribute> getCurrencyAttributeHeaders(@Nullable String name,
			@Nullable LocalDate startDate, @Nullable LocalDate endDate) {
		// All three filters go through unchanged, nulls included, with HEADER selecting
		// header-only results.
		return currencyAttributeManager.getSet(name, startDate, endDate, ResultType.HEADER, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<LocalDate> getCurrencyAttributeDates(@Nullable String name, @Nullable LocalDate startDate,
			@Nullable LocalDate endDate) {
		return currencyAttributeManager.getDatesPresent(name, startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getCurrencyAttributeNames() {
		return currencyAttributeManager.getNames(getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getCurrencyAttributeNamesForTag(Tag tag) {
		checkNotNull(tag, "tag");
		return currencyAttributeManager.getNamesForTag(tag, getContext().getUserCredentials());
	}

	@Override
	public Set<Tag> getTagsForCurrencyAttributeName(String name) {
		checkNotNull(name, "name");
		return currencyAttributeManager.getTagsForName(name, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getActiveCurrencyAttributeNames(LocalDate startDate, LocalDate endDate) {
		// Neither date is checked here; both go straight to the manager together with the
		// credentials.
		return currencyAttributeManager.getActiveNames(startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getActiveCurrencyAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate) {
		checkNotNull(tag, "tag");
		return currencyAttributeManager.getActiveNamesForTag(tag, startDate, endDate, getContext().getUserCredentials());
	}
	
	@Override
	public void saveCurrencyAttribute(CurrencyAttribute attribute) {
		checkNotNull(attribute, "currency attribute");
		currencyAttributeManager.save(attribute, getContext().getUserCredentials());
	}

	@Override
	public void saveCurrencyAttributes(final Set<CurrencyAttribute> attributes) {
		checkNotNull(attributes);

		currencyAttributeManager.saveSet(attributes, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<LocalDate> getCurrencyAttributeDateRange(final String name, final LocalDate minDate, final LocalDate maxDate) {
		// Uses checkArgument, so a null name raises IllegalArgumentException here, not the
		// NullPointerException that checkNotNull raises elsewhere in this class.
		checkArgument(name != null, "CurrencyAttribute name cannot be null.");

		return currencyAttributeManager.getCurrencyAttributeDateRange(name, minDate, maxDate, getContext().getUserCredentials());
	}
	
	@Override
	public Set<AttributeEntity> getCurrencyAttributeEntities() {
		// The cast selects the Tag overload; a bare null would match both the Tag and the
		// Set<String> overloads and would not compile.
		return getCurrencyAttributeEntities((Tag) null);
	}
	
	@Override
	public Set<AttributeEntity> getCurrencyAttributeEntities(Tag tag) {
		return currencyAttributeManager.getEntities(tag, getContext().getUserCredentials());
	}

	@Override
	public Set<CurrencyAttributeViewSummary> getCurrencyAttributeViewSummaries() {
		return currencyAttributeManager.getCurrencyAttributeViewSummaries(getContext().getUserCredentials());
	}
	
	@Override
	public Set<AttributeEntity> getCurrencyAttributeEntities(final Set<String> names) {
        // Only one two-argument overload exists, so the null needs no cast and stands for "no tag"
        // when filtering by names alone.
        return getCurrencyAttributeEntities(null, names);
    }

	@Override
	public Set<AttributeEntity> getCurrencyAttributeEntities(Tag tag, final Set<String> names) {
	    return currencyAttributeManager.getEntities(tag, names, getContext().getUserCredentials());
	}

	@Override
	public AttributeEntity getCurrencyAttributeEntity(String name) {
		checkNotNull(name, "name");
		return currencyAttributeManager.getEntity(name, getContext().getUserCredentials());
	}

	@Override
	public void createCurrencyAttributeEntity(AttributeEntity entity) {
		checkNotNull(entity, "entity");
		currencyAttributeManager.createEntity(entity, getContext().getUserCredentials());
	}

	@Override
	public void updateCurrencyAttributeEntity(AttributeEntity entity) {
		checkNotNull(entity, "entity");
		currencyAttributeManager.updateEntity(entity, getContext().getUserCredentials());
	}
	
	@Override
	public Map<LocalDate, Double> getCurrencyAttributeTimeSeriesData(final String currencyAttributeName, final String currencyIsoCode, final LocalDate startDate, final LocalDate endDate){
		// Both identifiers are required, with the message as the exception text; the start and end
		// dates are not checked and may reach the manager as null.
		checkNotNull(currencyAttributeName, "currencyAttributeName is required.");
		checkNotNull(currencyIsoCode, "currencyIsoCode is required.");
		return currencyAttributeManager.getCurrencyAttributeTimeSeriesData(currencyAttributeName, currencyIsoCode, startDate, endDate, getContext().getUserCredentials());
	}
}
