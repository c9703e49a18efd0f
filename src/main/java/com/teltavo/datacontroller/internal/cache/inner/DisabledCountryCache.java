/*
 * Serves country lookups straight from CountryDAO on every call, with no stored state, converting
 * each CountryDTO into a Country through one shared helper. Any SQLException is rethrown as an
 * unchecked DataException carrying the requested code or a generic message. The inherited
 * increaseGeneration still bumps the "countries" generation record.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.dao.CountryDAO;
import com.teltavo.dataaccess.dto.CountryDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.country.Country;
import com.teltavo.model.country.CountryFactory;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class DisabledCountryCache extends DisabledCache implements ICountryCache
{
   @Inject
   private CountryDAO countryDAO;

   public DisabledCountryCache()
   {
      super("countries");
   }

   @Override
   public Country getByIsoCode(String isoCountryCode)
   {
      try
      {
         // The code is first looked up through findByIsoCountryCode2 and, only when that finds
         // nothing, through findByIsoCountryCode3; null comes back when neither matches.
         CountryDTO dto = countryDAO.findByIsoCountryCode2(isoCountryCode);
         if (dto == null)
         {
            dto = countryDAO.findByIsoCountryCode3(isoCountryCode);
         }
         return (dto == null) ? null : getCountry(dto);         
      }
      catch (SQLException e)
      {
         throw new DataException("Error retrieving country " + isoCountryCode, e);
      }
   }

   private Country getCountry(CountryDTO dto)
   {
      return CountryFactory.getCountry(dto.getIsoCountryCode2(), dto.getIsoCountryCode3(), dto.getDescription(), dto.getGmtOffset());
   }

   @Override
   public Set<Country> getAll() 
   {
      Set<Country> results = Sets.newHashSet();
      try
      {
         List<CountryDTO> countries = countryDAO.findAll();
         for (CountryDTO dto : countries)
         {
            results.add(getCountry(dto));
         }            
         return results;   
      }
      catch (SQLException e)
      {
         throw new DataException("Error retrieving countries.", e);
      }
   }

   @Override
   public Set<Country> getSome(Set<String> isoCodes)
   {
      Set<Country> results = Sets.newHashSet();
      try
      {
         // Unlike getByIsoCode, filtering here goes only through findFilteredByIsoCode3, so the
         // given codes are matched by that DAO method alone.
         List<CountryDTO> countries = countryDAO.findFilteredByIsoCode3(isoCodes);
         for (CountryDTO dto : countries)
         {
            results.add(getCountry(dto));
         }            
         return results;   
      }
      catch (SQLException e)
      {
         throw new DataException("Error retrieving countries.", e);
      }
   }
}
