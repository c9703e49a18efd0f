/*
 * Returns a new set of the DTOs whose group name equals groupName exactly; DTOs with a null group
 * never match, and an empty collection gives an empty set.
 */
package com.teltavo.datacontroller.internal.manager.helper;

import com.teltavo.dataaccess.dto.BaseAuthorizationDTO;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

public final class GroupsHelper {

	private GroupsHelper() {
	}

	public static <T extends BaseAuthorizationDTO> Set<T> getDtosThatBelongToGroup(String groupName, Collection<T> dtos) {
		Set<T> retVal = Sets.newHashSet();
		for (T dto : dtos) {
			if (groupName.equals(dto.getGroupName())) {
				retVal.add(dto);
			}
		}
		return retVal;
	}

}
