/*
 * Declares one batch lookup that turns a set of identifier strings into a set of Attribute
 * objects.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.attribute.Attribute;

import java.util.Set;

public interface IDataControllerLastKnownIdentifier extends IDataControllerContextAware {

    Set<Attribute<?>> getLastKnownIdentifiers(Set<String> identifiers);
}
