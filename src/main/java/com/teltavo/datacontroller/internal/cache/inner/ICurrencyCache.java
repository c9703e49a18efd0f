/*
 * Contract for currency lookup by name, listing, maps keyed by string or integer id, and bumping
 * the stored generation.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.model.currency.Currency;

import java.util.Map;
import java.util.Set;

public interface ICurrencyCache
{
   Currency get(String name);
   Set<Currency> getSome(Set<String> name);            
   public Set<Currency> getAll();
   public Map<Integer, Currency> getIdMap();
   public Map<String, Currency> getMap();
   void increaseGeneration(String username);
}
