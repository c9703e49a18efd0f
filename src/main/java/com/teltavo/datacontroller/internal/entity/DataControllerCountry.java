/*
 * Looks up, saves and deletes countries keyed by ISO country code, delegating every call to the
 * injected CountryManager. Lookups pass no credentials, while saves and deletes pass on the
 * caller's credentials from getContext().
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.CountryManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerCountry;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.country.Country;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

import javax.inject.Inject;

@Transactional
public class DataControllerCountry extends AbstractDataController implements IDataControllerCountry
{
	@Inject
	private CountryManager		mgr;

	@Override
	public Country getCountry(String isoCountryCode)
	{
		Preconditions.checkNotNull(isoCountryCode, "iso country code cannot be null");
		return mgr.getByIsoCountryCode(isoCountryCode);
	}

	@Override
	public SortedSet<Country> getCountrySet(Set<String> isoCodes)
	{
		// isoCodes is not null-checked and goes to the manager as given.
		return mgr.getSet(isoCodes);
	}
	
	@Override
	public SortedSet<Country> getCountrySet()
	{
		// Supplies a new empty TreeSet instead of null, so this overload reaches the same getSet
		// call as the one above; how an empty set is handled is up to the manager.
		return mgr.getSet(Sets.<String>newTreeSet());
	}

	@Override
	public void saveCountry(Country country)
	{
		Preconditions.checkNotNull(country, "country cannot be null");
		mgr.save(country, getContext().getUserCredentials());
	}

	@Override
	public void saveCountrySet(Set<? extends Country> countries)
	{
		Preconditions.checkNotNull(countries, "country set cannot be null");
		mgr.saveSet(countries, getContext().getUserCredentials());
	}

	@Override
	public void deleteCountry(String isoCountryCode)
	{
		Preconditions.checkNotNull(isoCountryCode, "iso country code cannot be null");
		// The single-code delete and the set delete below share the manager's delete name and are
		// told apart by argument type.
		mgr.delete(isoCountryCode, getContext().getUserCredentials());
	}

	@Override
	public void deleteCountrySet(Set<String> isoCountryCodes)
	{
		Preconditions.checkNotNull(isoCountryCodes, "iso country code set cannot be null");
		mgr.delete(isoCountryCodes, getContext().getUserCredentials());
	}

}
