/*
 * Base for caches that keep nothing in memory; it only bumps the database generation counter
 * stored under the cache's name and rethrows any SQLException as an unchecked DataException.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.dao.CacheGenerationsDAO;
import com.teltavo.idatacontroller.exception.DataException;

import java.sql.SQLException;

import javax.inject.Inject;

public class DisabledCache
{
   @Inject
   protected CacheGenerationsDAO cacheGenerationsDAO;

   /**
    * Key of the generation record this cache bumps.
    */
   private final String name;

   public DisabledCache(String name)
   {
      this.name = name;
   }

   public void increaseGeneration(String username)
   {
      try
      {
         this.cacheGenerationsDAO.increaseGenerationByName(this.name, username);
      }
      catch (SQLException e)
      {
         throw new DataException("There was an errror increasing generation number for " + this.name, e);
      }               
   }

}
