/*
 * Contract for asset lookups by name, id and map, plus generation bumps; getIdMap returns a BiMap,
 * allowing name-to-id and id-to-name lookup.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.model.asset.Asset;
import com.google.common.collect.BiMap;

import java.util.Map;
import java.util.Set;

public interface IAssetCache
{
   Asset get(String name);
   Integer getId(String name);
   Set<Asset> getSome(Set<String> name);      
   public Set<Asset> getAll();
   public Map<String, Asset> getMap();
   public BiMap<String, Integer> getIdMap(Set<String> names);
   void increaseGeneration(String username);
}
