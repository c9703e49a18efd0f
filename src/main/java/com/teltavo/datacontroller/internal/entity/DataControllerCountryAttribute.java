/*
 * Serves country attributes by forwarding each call, with the caller's credentials from
 * getContext(), to the injected CountryAttributeManager. That covers dated values, headers, dates,
 * names, tags and entity definitions. Single dated reads and getCountryAttributes request
 * ResultType.FULL, and the header methods request ResultType.HEADER, so the same getSet call
 * returns either form depending on that flag. Argument checks use Guava Preconditions and fail
 * before any manager call, while @Nullable parameters are forwarded untouched.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.CountryAttributeManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerCountryAttribute;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.country.CountryAttribute;
import com.teltavo.model.view.CountryAttributeViewSummary;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

@Transactional
public class DataControllerCountryAttribute extends AbstractDataController implements IDataControllerCountryAttribute
{
	/**
	 * Package-private rather than private, so code in the same package can reach it; it is set by
	 * field injection.
	 */
	@Inject
	CountryAttributeManager countryAttributeManager;

	@Override
	public Set<AttributeEntity> getCountryAttributeEntities(Tag tag, Set<String> names)
	{
		return countryAttributeManager.getEntities(tag, names, getContext().getUserCredentials());
	}
	
	@Override
	public Set<CountryAttributeViewSummary> getCountryAttributeViewSummaries()
	{
		return countryAttributeManager.getCountryAttributeViewSummaries(getContext().getUserCredentials());
	}

	@Override
	public CountryAttribute<?> getCountryAttribute(CountryAttribute<?> attributeHeader)
	{
		Preconditions.checkNotNull(attributeHeader, "attributeHeader cannot be null");
		// Fails with a NullPointerException naming the header before the manager is called.
		return countryAttributeManager.getFromHeader(attributeHeader, getContext().getUserCredentials());
	}

	@Override
	public CountryAttribute<?> getCountryAttribute(String attributeName, LocalDate date)
	{
		Preconditions.checkNotNull(attributeName, "attributeName cannot be null");
		Preconditions.checkNotNull(date, "date cannot be null");
		// Both name and date must be non-null, unlike the header query below, where each may be
		// null.
		return countryAttributeManager.get(attributeName, date, ResultType.FULL, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<CountryAttribute<?>> getCountryAttributeHeaders(@Nullable String name, @Nullable LocalDate startDate, @Nullable LocalDate endDate)
	{
		// Same getSet call as getCountryAttributes, but with HEADER and with a name that may be
		// null.
		return countryAttributeManager.getSet(name, startDate, endDate, ResultType.HEADER, getContext().getUserCredentials());
	}

	@Override
	public Set<CountryAttribute<?>> getCountryAttributes(String name, LocalDate startDate, LocalDate endDate)
	{
		// A null name fails here with IllegalArgumentException rather than NullPointerException;
		// the dates are not checked.
		Preconditions.checkArgument(name != null, "Country attribute name can not be null");
		return countryAttributeManager.getSet(name, startDate, endDate, ResultType.FULL, getContext().getUserCredentials());
	}
	
	@Override
	public SortedSet<LocalDate> getCountryAttributeDates(@Nullable String attributeName, @Nullable LocalDate startDate, @Nullable LocalDate endDate)
	{
		// Every argument may be null and is forwarded as given.
		return countryAttributeManager.getDatesPresent(attributeName, startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getCountryAttributeNames()
	{
		return countryAttributeManager.getNames(getContext().getUserCredentials());
	}

	@Override
	public SortedSet<CountryAttribute<?>> getCountryAttributeHeadersForTag(Tag tag, @Nullable LocalDate startDate, @Nullable LocalDate endDate)
	{
		Preconditions.checkNotNull(tag, "tag cannot be null");
		// Only the tag is checked; both dates may be null.
		return countryAttributeManager.getSetForTag(tag, startDate, endDate, ResultType.HEADER, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getCountryAttributeNamesForTag(Tag tag)
	{
		Preconditions.checkNotNull(tag, "tag cannot be null");
		return countryAttributeManager.getNamesForTag(tag, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getActiveCountryAttributeNames(LocalDate startDate, LocalDate endDate)
	{
		// The date range is not checked and goes to the manager as given.
		return countryAttributeManager.getActiveNames(startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<String> getActiveCountryAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate)
	{
		Preconditions.checkNotNull(tag, "tag");
		// The tag is required, while the dates are forwarded unchecked.
		return countryAttributeManager.getActiveNamesForTag(tag, startDate, endDate, getContext().getUserCredentials());
	}

	@Override
	public Set<Tag> getTagsForCountryAttributeName(String name)
	{
		Preconditions.checkNotNull(name, "name cannot be null");
		return countryAttributeManager.getTagsForName(name, getContext().getUserCredentials());
	}

	@Override
	public void saveCountryAttribute(CountryAttribute<?> attribute)
	{
		// Unlike the set save below, this method does not reject a null attribute, which reaches
		// the manager.
		countryAttributeManager.save(attribute, getContext().getUserCredentials());
	}

	@Override
	public void saveCountryAttributes(Set<CountryAttribute<?>> attributes)
	{
		Preconditions.checkNotNull(attributes, "attributes cannot be null");
		// A null set fails here, before any attribute is saved.
		countryAttributeManager.saveSet(attributes, getContext().getUserCredentials());
	}

	@Override
	public void createCountryAttributeEntity(AttributeEntity entity)
	{
		Preconditions.checkNotNull(entity, "entity");
		// The definition is created through createEntity, while updateCountryAttributeEntity below
		// goes through updateEntity.
		countryAttributeManager.createEntity(entity, getContext().getUserCredentials());
	}

	@Override
	public AttributeEntity getCountryAttributeEntity(String name)
	{
		Preconditions.checkNotNull(name, "name");
		return countryAttributeManager.getEntity(name, getContext().getUserCredentials());
	}

	@Override
	public SortedSet<LocalDate> getCountryAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate)
	{
		Preconditions.checkArgument(name != null, "CountryAttribute name cannot be null.");
		// checkArgument again makes a null name an IllegalArgumentException; the min and max dates
		// are forwarded unchecked.
		return countryAttributeManager.getCountryAttributeDateRange(name, minDate, maxDate, getContext().getUserCredentials());
	}

	@Override
	public void updateCountryAttributeEntity(AttributeEntity entity)
	{
		Preconditions.checkNotNull(entity, "entity");
		// Requires a non-null entity, matching the create path above.
		countryAttributeManager.updateEntity(entity, getContext().getUserCredentials());
	}

	@Override
	public void updateCountryAttributes(Set<CountryAttribute<?>> countryAttributes)
	{
		Preconditions.checkNotNull(countryAttributes, "countries");
		// Calls the same saveSet as saveCountryAttributes, so both methods store the given set the
		// same way; the null-check message here reads "countries".
		countryAttributeManager.saveSet(countryAttributes, getContext().getUserCredentials());
	}

}
