/*
 * Declares country reads, saves and deletes keyed by ISO country code string, each in a single and
 * a set form; getCountrySet() without arguments takes no filter.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.country.Country;

import java.util.Set;
import java.util.SortedSet;

public interface IDataControllerCountry extends IDataControllerContextAware {

    Country getCountry(String isoCountryCode);

    SortedSet<Country> getCountrySet(Set<String> isoCodes);

    SortedSet<Country> getCountrySet();

    void saveCountry(Country country);

    void saveCountrySet(Set<? extends Country> countries);

    void deleteCountry(String isoCountryCode);

    void deleteCountrySet(Set<String> isoCountryCodes);
}
