/*
 * Declares the storage contract for country attributes, and by extending
 * IDataControllerContextAware it makes every implementation take on that context contract too.
 * Dated values are found by a name plus a LocalDate or a date range. Attribute entities are found
 * by name, or by a Tag with a set of names. Lists of names and dates come back as a SortedSet, so
 * the order of iteration is fixed by the set's ordering. The interface sets no required order of
 * calls.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.country.CountryAttribute;
import com.teltavo.model.view.CountryAttributeViewSummary;

import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public interface IDataControllerCountryAttribute extends IDataControllerContextAware {

    Set<AttributeEntity> getCountryAttributeEntities(Tag tag, Set<String> names);

    Set<CountryAttributeViewSummary> getCountryAttributeViewSummaries();

    /**
     * Takes a CountryAttribute as the lookup key and returns the same type, so an element of the
     * set from getCountryAttributeHeaders can be passed straight back in.
     */
    CountryAttribute<?> getCountryAttribute(CountryAttribute<?> attributeHeader);

    CountryAttribute<?> getCountryAttribute(String attributeName, LocalDate date);

    SortedSet<CountryAttribute<?>> getCountryAttributeHeaders(String name, LocalDate startDate, LocalDate endDate);

    Set<CountryAttribute<?>> getCountryAttributes(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<LocalDate> getCountryAttributeDates(String attributeName, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getCountryAttributeNames();

    SortedSet<CountryAttribute<?>> getCountryAttributeHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getCountryAttributeNamesForTag(Tag tag);

    SortedSet<String> getActiveCountryAttributeNames(LocalDate startDate, LocalDate endDate);

    SortedSet<String> getActiveCountryAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    Set<Tag> getTagsForCountryAttributeName(String name);

    void saveCountryAttribute(CountryAttribute<?> attribute);

    void saveCountryAttributes(Set<CountryAttribute<?>> attributes);

    void createCountryAttributeEntity(AttributeEntity entity);

    AttributeEntity getCountryAttributeEntity(String name);

    SortedSet<LocalDate> getCountryAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate);

    void updateCountryAttributeEntity(AttributeEntity entity);

    void updateCountryAttributes(Set<CountryAttribute<?>> countryAttributes);
}
