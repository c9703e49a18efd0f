/*
 * Hands a set of identifier strings to the injected LastKnownIdentifierManager and returns its set
 * of attributes unchanged.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.LastKnownIdentifierManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerLastKnownIdentifier;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.attribute.Attribute;

import java.util.Set;

import javax.inject.Inject;

@Transactional
public class DataControllerLastKnownIdentifier extends AbstractDataController implements IDataControllerLastKnownIdentifier {

	@Inject
	private LastKnownIdentifierManager lastKnownIdentifierManager;
	
	@Override
	public Set<Attribute<?>> getLastKnownIdentifiers(Set<String> identifiers) {
		// No null check and no user credentials are applied; the identifiers set goes to the
		// manager exactly as received.
		return lastKnownIdentifierManager.getLastKnownIdentifiers(identifiers);
	}

}
