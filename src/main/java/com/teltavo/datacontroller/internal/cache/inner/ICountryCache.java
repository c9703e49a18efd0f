/*
 * Contract for country lookup by ISO code, full or filtered listing, and generation bumps.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.model.country.Country;

import java.util.Set;

public interface ICountryCache
{
   Country getByIsoCode(String isoCountryCode);
   Set<Country> getAll();
   void increaseGeneration(String name);
   Set<Country> getSome(Set<String> isoCodes);
}
