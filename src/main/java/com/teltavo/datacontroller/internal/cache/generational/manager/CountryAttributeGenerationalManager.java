/*
 * Attribute generation manager with no behaviour beyond AttributeGenerationalManager.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

public class CountryAttributeGenerationalManager extends AttributeGenerationalManager {
}
