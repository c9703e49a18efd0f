/*
 * Saves, reads and deletes corporate actions for assets by forwarding each call to the injected
 * CorporateActionManager after null checks. Saves pass the caller's username from getContext(),
 * while reads and deletes pass no user information.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.CorporateActionManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerCorporateAction;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.corporateaction.CorporateAction;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

@Transactional
public class DataControllerCorporateAction extends AbstractDataController implements IDataControllerCorporateAction 
{
	
	@Inject
	private CorporateActionManager corpActionManager;
	
	@Override
	public void saveCorporateActions(final Asset asset, final LocalDate date, final Set<CorporateAction> corporateActions, boolean encrypted)
	{
		Preconditions.checkNotNull(asset, "asset cannot be null");
		Preconditions.checkNotNull(date, "date cannot be null");
		Preconditions.checkNotNull(corporateActions, "corporateActions cannot be null");

		// Only the username reaches the manager, not the full credentials; the encrypted flag is
		// forwarded unchanged.
		corpActionManager.save(asset, date, corporateActions, encrypted, getContext().getUserCredentials().getUsername());
	}

	@Override
	public void saveCorporateActionsBulk(final Map<Pair<Asset, LocalDate>, Set<CorporateAction>> corporateActionsMap, boolean encrypted)
	{
		Preconditions.checkNotNull(corporateActionsMap, "corporateActionsMap cannot be null");

		// Same username-only hand-off as the single save, applied to a map keyed by asset and date
		// pairs.
		corpActionManager.saveBulk(corporateActionsMap, encrypted, getContext().getUserCredentials().getUsername());
	}

	@Override
	public Set<CorporateAction> getCorporateActions(final Set<Asset> assets, @Nullable final LocalDate startDate, @Nullable final LocalDate endDate)
	{
		Preconditions.checkNotNull(assets, "assets cannot be null");

		// The trailing false is the only difference from getCustomCorporateActions, which passes
		// true to the same get call.
		return corpActionManager.get(assets, startDate, endDate, false);
	}

	@Override
	public Set<CorporateAction> getCustomCorporateActions(final Set<Asset> assets, @Nullable final LocalDate startDate, @Nullable final LocalDate endDate)
	{
		Preconditions.checkNotNull(assets, "assets cannot be null");

		return corpActionManager.get(assets, startDate, endDate, true);
	}

	@Override
	public void deleteCorporateActions(@Nullable final Asset asset, @Nullable final LocalDate date, @Nullable final Integer sequenceNumber)
	{
			// All three arguments may be null, and they reach the manager without any check.
			corpActionManager.delete(asset, date, sequenceNumber);
	}
}
