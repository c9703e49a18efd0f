package com.teltavo.datacontroller.util;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import org.joda.time.LocalDate;

public final class MapUtils
{
   private MapUtils()
   {}

   /**
    * Adds the contents of input into result.
    * 
    * @param result Map that accumulates results
    * @param input Map to be merged into result
    */
   public static <E> void mergeAssetData(Map<String, List<E>> result, Map<String, List<E>> input)
   {
      // Lists for keys that result lacks are stored by reference. A later merge of the same key
      // then appends to the list that came from input.
      for (Map.Entry<String, List<E>> entry : input.entrySet())
      {
         String key = entry.getKey();
         List<E> resultList = result.get(key);
         if (resultList == null)
         {
            result.put(key, entry.getValue());
         }
         else
         {
            // The existing list must be mutable.
            resultList.addAll(entry.getValue());
         }
      }
   }

   /**
    * All dates where the values in the file map are different from the values in the database map.
    * 
    * @param fileMap values read from file, keyed by date
    * @param dbMap values in the database, keyed by date
    * @return the sorted dates whose values are missing from or differ from the database
    */
   public static SortedSet<LocalDate> getAllWithChangedValue(Map<LocalDate, Double> fileMap,
            Map<LocalDate, Double> dbMap)
   {
      // Absolute tolerance: 0.1 against 0.1 + 1e-15 counts as unchanged. Dates found only in dbMap
      // are ignored. Null values fail when unboxed.
      final double epsilon = 1.0E-14;
      // TreeMap rejects null dates.
      Map<LocalDate, Double> sortedFileMap = new TreeMap<LocalDate, Double>(fileMap);
      Map<LocalDate, Double> hashedDbMap = new HashMap<LocalDate, Double>(dbMap);
      SortedSet<LocalDate> changedDates = Sets.newTreeSet();
      for (Map.Entry<LocalDate, Double> fileMapEntry : sortedFileMap.entrySet())
      {
         if (!hashedDbMap.containsKey(fileMapEntry.getKey()) || (Math.abs(fileMapEntry.getValue() - hashedDbMap.get(fileMapEntry.getKey())) > epsilon))
            changedDates.add(fileMapEntry.getKey());
      }
      return changedDates;
   }
}
