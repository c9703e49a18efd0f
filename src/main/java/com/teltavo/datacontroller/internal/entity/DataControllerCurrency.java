/*
 * Exposes currency lookups, saves and deletes as an injected, transactional controller that checks
 * arguments and hands each call to the currency manager. Saves and deletes also pass the user
 * credentials from the inherited context, while the two reads pass none.
 */
package com.teltavo.datacontroller.internal.entity;

import static com.google.common.base.Preconditions.checkNotNull;

import com.teltavo.datacontroller.internal.manager.CurrencyManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerCurrency;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.currency.Currency;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

@Transactional
public class DataControllerCurrency extends AbstractDataController implements IDataControllerCurrency {

	@Inject
	private CurrencyManager mgr;

	@Override
	public Currency getCurrency(String name) {
		// A null name fails here with a NullPointerException whose message is "name", before the
		// manager is called.
		checkNotNull(name, "name");

		return mgr.get(name);
	}

	@Override
	public SortedSet<Currency> getCurrencySet() {
		// Copies the manager's set into a new TreeSet, so the result follows the currencies'
		// natural ordering and changes to it leave the manager's set untouched.
		return new TreeSet<>(mgr.getSet());
	}

	@Override
	public void saveCurrency(Currency entity) {
		checkNotNull(entity, "entity");
		mgr.save(entity, getContext().getUserCredentials());
	}

	@Override
	public void saveCurrencySet(Set<? extends Currency> entities) {
		checkNotNull(entities);

		mgr.saveSet(entities, getContext().getUserCredentials());
	}

	@Override
	public void deleteCurrency(String isoCode) {
		checkNotNull(isoCode, "isoCode");
		mgr.deleteCurrency(isoCode, getContext().getUserCredentials());
	}

	@Override
	public void renameCurrency(String oldName, String newName) {
		checkNotNull(oldName, "oldName");
		checkNotNull(newName, "newName");
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
