/*
 * Forwards save, delete, fetch, list and existence checks for historical stress testing events to
 * the injected HistoricalStressTestingEventManager. Each call passes the current user's name, read
 * from the credentials in getContext(), rather than the credentials object itself. Name arguments
 * are only checked for null, so an empty name reaches the manager unchanged.
 */
package com.teltavo.datacontroller.internal.entity;

import static com.google.common.base.Preconditions.checkNotNull;

import com.teltavo.datacontroller.internal.manager.HistoricalStressTestingEventManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerHistoricalStressTestingEvent;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.stress.HistoricalStressTestingEvent;

import java.util.NavigableSet;

import javax.inject.Inject;

@Transactional
public class DataControllerHistoricalStressTestingEvent extends AbstractDataController
		implements IDataControllerHistoricalStressTestingEvent {

	/**
	 * The only collaborator; every method delegates here.
	 */
	@Inject
	private HistoricalStressTestingEventManager stressEventManager;

	@Override
	public void saveStressTestEvent(HistoricalStressTestingEvent historicalStressTestingEvent) {
		// A null event fails with NullPointerException before the manager call or the credentials
		// lookup.
		checkNotNull(historicalStressTestingEvent, "historicalStressTestingEvent cannot be null");
		stressEventManager.saveStressTestEvent(historicalStressTestingEvent,
				getContext().getUserCredentials().getUsername());
	}

	@Override
	public void deleteStressTestEvent(String historicalStressTestingEventName) {
		// Only null is rejected; an empty name is forwarded as it is.
		checkNotNull(historicalStressTestingEventName, "historical stress testing event name cannot be null");
		stressEventManager.deleteStressTestEvent(historicalStressTestingEventName, getContext().getUserCredentials().getUsername());
	}

	@Override
	public HistoricalStressTestingEvent getStressTestEvent(String historicalStressTestingEventName) {
		checkNotNull(historicalStressTestingEventName, "historical stress testing event name  cannot be null");
		return stressEventManager.getStressTestEvent(historicalStressTestingEventName, getContext().getUserCredentials().getUsername());
	}

	@Override
	public NavigableSet<HistoricalStressTestingEvent> getAllStressTestEvents() {
		// The manager's set is returned directly, without the TreeSet copy that the group
		// controller makes.
		return stressEventManager.getAllStressTestEvents(getContext().getUserCredentials().getUsername());
	}

	@Override
	public Boolean existsStressTestEvent(String historicalStressTestingEventName) {
		checkNotNull(historicalStressTestingEventName, "historical stress testing event name  cannot be null");
		// The boxed Boolean from the manager is returned unchanged.
		return stressEventManager.existsStressTestEvent(historicalStressTestingEventName, getContext().getUserCredentials().getUsername());
	}
}
