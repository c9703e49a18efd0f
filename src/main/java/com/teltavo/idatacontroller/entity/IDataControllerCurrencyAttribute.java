/*
 * Declares the storage contract for currency attributes, in the same shape as the
 * country-attribute controller but with the non-generic CurrencyAttribute type. Dated values are
 * found by name and LocalDate or by a date range, and attribute entities by name, Tag or a set of
 * names. One method returns a per-date numeric series for a single currency ISO code.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.view.CurrencyAttributeViewSummary;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public interface IDataControllerCurrencyAttribute extends IDataControllerContextAware {

    /**
     * Uses a CurrencyAttribute as the lookup key, so a header taken from
     * getCurrencyAttributeHeaders can be passed back to fetch the full attribute.
     */
    CurrencyAttribute getCurrencyAttribute(CurrencyAttribute attributeHeader);

    CurrencyAttribute getCurrencyAttribute(String name, LocalDate date);

    Set<CurrencyAttribute> getCurrencyAttributes(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<CurrencyAttribute> getCurrencyAttributeHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    SortedSet<CurrencyAttribute> getCurrencyAttributeHeaders(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<LocalDate> getCurrencyAttributeDates(String name, LocalDate startDate, LocalDate endDate);

    SortedSet<String> getCurrencyAttributeNames();

    SortedSet<String> getCurrencyAttributeNamesForTag(Tag tag);

    Set<Tag> getTagsForCurrencyAttributeName(String name);

    SortedSet<String> getActiveCurrencyAttributeNames(LocalDate startDate, LocalDate endDate);

    SortedSet<String> getActiveCurrencyAttributeNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    void saveCurrencyAttribute(CurrencyAttribute attribute);

    void saveCurrencyAttributes(Set<CurrencyAttribute> attributes);

    SortedSet<LocalDate> getCurrencyAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate);

    /**
     * First of four getCurrencyAttributeEntities overloads, which narrow the result by nothing, by
     * a Tag, by a set of names, or by both.
     */
    Set<AttributeEntity> getCurrencyAttributeEntities();

    Set<AttributeEntity> getCurrencyAttributeEntities(Tag tag);

    Set<CurrencyAttributeViewSummary> getCurrencyAttributeViewSummaries();

    Set<AttributeEntity> getCurrencyAttributeEntities(Set<String> names);

    Set<AttributeEntity> getCurrencyAttributeEntities(Tag tag, Set<String> names);

    AttributeEntity getCurrencyAttributeEntity(String name);

    void createCurrencyAttributeEntity(AttributeEntity entity);

    void updateCurrencyAttributeEntity(AttributeEntity entity);

    /**
     * The result is a plain Map, so its type promises no date order; a caller that needs dates in
     * order has to sort the keys.
     */
    Map<LocalDate, Double> getCurrencyAttributeTimeSeriesData(String currencyAttributeName, String currencyIsoCode, LocalDate startDate, LocalDate endDate);
}
